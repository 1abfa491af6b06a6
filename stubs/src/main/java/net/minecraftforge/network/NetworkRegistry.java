// Stand-in for the game's NetworkRegistry.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    /** The channels made since the game started (the game lists them at start). */
    public static List<SimpleChannel> channels() {
        return CHANNELS;
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("Channel " + name + " refuses its own version " + version);
        SimpleChannel channel = new SimpleChannel(name);
        // Same name replaces the old channel; Forge throws.
        CHANNELS.removeIf(c -> c.getName().equals(name));
        CHANNELS.add(channel);
        return channel;
    }
}

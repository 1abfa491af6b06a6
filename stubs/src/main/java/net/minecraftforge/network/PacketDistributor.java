// Stand-in for the game's PacketDistributor.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public enum Kind { PLAYER, SERVER, ALL }

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(Kind.PLAYER);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(Kind.SERVER);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(Kind.ALL);

    private final Kind kind;

    private PacketDistributor(Kind kind) {
        this.kind = kind;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(kind, input);
    }

    public PacketTarget noArg() {
        return new PacketTarget(kind, () -> null);
    }

    /**
     * Only records kind and input; Forge's target carries the send action and network direction.
     */
    public static final class PacketTarget {
        public final Kind kind;
        public final Supplier<?> input;

        PacketTarget(Kind kind, Supplier<?> input) {
            this.kind = kind;
            this.input = input;
        }
    }
}

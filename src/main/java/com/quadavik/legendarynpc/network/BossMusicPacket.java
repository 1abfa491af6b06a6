/*
 * The packet carries an entity id, a sound name, a radius and a start flag. The handler picks
 * between BossMusicClient.play with sound and radius, and BossMusicClient.stopMusic with just the
 * entity id.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.BossMusicClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: start or stop the boss music of the entity
 * {@code entityId}. Handled client-side only, under {@code DistExecutor}.
 */
public class BossMusicPacket {

    public final int entityId;
    public final String sound;
    public final double radius;
    public final boolean start;

    public BossMusicPacket(int entityId, String sound, double radius, boolean start) {
        this.entityId = entityId;
        // A null sound becomes an empty string, so encode always has a string to write.
        this.sound = sound == null ? "" : sound;
        this.radius = radius;
        this.start = start;
    }

    public static void encode(BossMusicPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        // The sound name is capped at 256 on both write and read. Radius and start follow as a raw
        // double and boolean, in the order decode reads them.
        buf.m_130072_(p.sound, 256);
        buf.writeDouble(p.radius);
        buf.writeBoolean(p.start);
    }

    public static BossMusicPacket decode(FriendlyByteBuf buf) {
        return new BossMusicPacket(buf.m_130242_(), buf.m_130136_(256), buf.readDouble(), buf.readBoolean());
    }

    // Server → client only
    public static void handle(BossMusicPacket p, Supplier<NetworkEvent.Context> ctxSupplier) {
        ctxSupplier.get().enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // When start is false, only entityId is used. The sound and radius are still sent
                // but play no part.
                if (p.start) BossMusicClient.play(p.entityId, p.sound, p.radius);
                else BossMusicClient.stopMusic(p.entityId);
            })
        );
        ctxSupplier.get().setPacketHandled(true);
    }
}

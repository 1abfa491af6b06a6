/*
 * Sends one sound id from server to client, where ClientPacketHandlers.playUiSound is called with
 * it on the main thread, only on the client dist.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: play a UI sound locally. */
public class PlayUiSoundPacket {

    /**
     * Private, so only encode and handle inside this class read it.
     */
    private final ResourceLocation soundId;

    public PlayUiSoundPacket(ResourceLocation soundId) {
        this.soundId = soundId;
    }

    public static void encode(PlayUiSoundPacket pkt, FriendlyByteBuf buf) {
        buf.m_130085_(pkt.soundId);
    }

    public static PlayUiSoundPacket decode(FriendlyByteBuf buf) {
        return new PlayUiSoundPacket(buf.m_130281_());
    }

    public static void handle(PlayUiSoundPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the main thread and invoked only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandlers.playUiSound(pkt.soundId)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries no data; receiving it makes the client call ClientPacketHandlers.openNpcFolder. encode
 * writes no bytes and decode builds a new instance. handle queues the call for the main thread,
 * then marks the packet handled straight away.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: open the npcs config folder in the file explorer. Marker with no payload. */
public class OpenNpcFolderPacket {

    public static void encode(OpenNpcFolderPacket pkt, FriendlyByteBuf buf) { }

    public static OpenNpcFolderPacket decode(FriendlyByteBuf buf) { return new OpenNpcFolderPacket(); }

    public static void handle(OpenNpcFolderPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client side.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.openNpcFolder()));
        ctx.get().setPacketHandled(true);
    }
}

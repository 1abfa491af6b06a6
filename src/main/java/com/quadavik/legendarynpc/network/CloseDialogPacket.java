/*
 * Defines a message with no fields whose only effect is to call ClientDialogHandler.close on the
 * receiving client. encode writes nothing and decode returns a fresh instance, so both sides agree
 * on an empty body. handle queues the call and marks the packet handled at once.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientDialogHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: close the open dialog or board screen. Marker with no payload. */
public class CloseDialogPacket {

    public static void encode(CloseDialogPacket pkt, FriendlyByteBuf buf) { }

    public static CloseDialogPacket decode(FriendlyByteBuf buf) { return new CloseDialogPacket(); }

    public static void handle(CloseDialogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client side.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDialogHandler.close()));
        ctx.get().setPacketHandled(true);
    }
}

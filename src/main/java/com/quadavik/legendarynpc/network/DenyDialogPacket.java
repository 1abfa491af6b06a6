/*
 * Carries one message string to the client, where handle passes it to
 * ClientPacketHandlers.denyDialog on the client's main thread. The dispatch goes through
 * DistExecutor, so nothing happens when the packet is handled on a server dist.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DenyDialogPacket {
    public final String message;

    public DenyDialogPacket(String message) {
        this.message = message;
    }

    public static void encode(DenyDialogPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.message);
    }

    public static DenyDialogPacket decode(FriendlyByteBuf buf) {
        return new DenyDialogPacket(buf.m_130277_());
    }

    public static void handle(DenyDialogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps ClientPacketHandlers from being loaded unless the running dist
        // is the client, so a dedicated server never touches client-only classes.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.denyDialog(pkt.message)));
        ctx.get().setPacketHandled(true);
    }
}

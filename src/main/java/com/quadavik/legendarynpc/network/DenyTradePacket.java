/*
 * Carries one trade index to the client, where handle hands it to ClientPacketHandlers.denyTrade
 * on the client's main thread. The dispatch goes through DistExecutor, so on a server dist the
 * packet does nothing.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DenyTradePacket {
    public final int tradeIndex;

    public DenyTradePacket(int tradeIndex) {
        this.tradeIndex = tradeIndex;
    }

    public static void encode(DenyTradePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.tradeIndex);
    }

    public static DenyTradePacket decode(FriendlyByteBuf buf) {
        return new DenyTradePacket(buf.m_130242_());
    }

    public static void handle(DenyTradePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The double lambda defers loading ClientPacketHandlers until DistExecutor has confirmed
        // the client dist, keeping client-only classes off a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.denyTrade(pkt.tradeIndex)));
        ctx.get().setPacketHandled(true);
    }
}

package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.board.BoardManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → Server: buy trade {@code tradeIndex} on the open board; a negative
 * index tells the server the board was closed. */
public class BuyTradePacket {

    public final int tradeIndex;

    public BuyTradePacket(int tradeIndex) {
        this.tradeIndex = tradeIndex;
    }

    public static void encode(BuyTradePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.tradeIndex);
    }

    public static BuyTradePacket decode(FriendlyByteBuf buf) {
        return new BuyTradePacket(buf.m_130242_());
    }

    public static void handle(BuyTradePacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sender there is no player to buy for, so the packet is dropped.
            if (player == null) return;
            // Negative index = the client closed the board.
            if (pkt.tradeIndex < 0) {
                BoardManager.handleClose(player);
                return;
            }
            // Only indices of 0 or more reach handleBuy.
            BoardManager.handleBuy(player, pkt.tradeIndex);
        });
        ctx.setPacketHandled(true);
    }
}

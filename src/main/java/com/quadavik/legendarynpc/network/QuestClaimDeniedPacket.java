/*
 * Tells the client that a reward claim for one quest and slot was refused; handle passes both
 * values to ClientQuestLog.markDenied on the main thread, only on the client dist.
 */
package com.quadavik.legendarynpc.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: a reward claim was denied. */
public class QuestClaimDeniedPacket {
    public final String questId;
    public final int slot;

    public QuestClaimDeniedPacket(String questId, int slot) {
        this.questId = questId;
        this.slot = slot;
    }

    public static void encode(QuestClaimDeniedPacket pkt, FriendlyByteBuf buf) {
        // Quest id first, then slot; decode reads them in this order through left-to-right
        // argument evaluation.
        buf.m_130070_(pkt.questId);
        buf.m_130130_(pkt.slot);
    }

    public static QuestClaimDeniedPacket decode(FriendlyByteBuf buf) {
        return new QuestClaimDeniedPacket(buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(QuestClaimDeniedPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Both decoded values are passed through unchanged, without any checks on this side.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                com.quadavik.legendarynpc.client.ClientQuestLog.markDenied(pkt.questId, pkt.slot)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries a quest toast from server to client as a quest id, a name, a kind code and a subtitle.
 * encode and decode move these four fields in the same order. handle queues a call to
 * QuestToastHandler.show that runs only on the client side. After construction the subtitle is
 * never null.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.QuestToastHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: show a quest-log toast on the player's screen.
 * Kinds: quest start / quest complete / objective update / item gained.
 */
public class QuestToastPacket {

    /**
     * Kind codes travel as a single byte, so the four values 0 to 3 come back unchanged on the
     * client.
     */
    public static final int KIND_STARTED  = 0;
    public static final int KIND_FINISHED = 1;
    public static final int KIND_UPDATED  = 2;
    public static final int KIND_ITEM     = 3;

    public final String questId;
    public final String questName;
    public final int kind;
    public final String subtitle;

    /**
     * The boolean form covers only two kinds: true gives KIND_STARTED (0) and false gives
     * KIND_FINISHED (1), both with an empty subtitle.
     */
    public QuestToastPacket(String questId, String questName, boolean started) {
        this(questId, questName, started ? KIND_STARTED : KIND_FINISHED, "");
    }

    public QuestToastPacket(String questId, String questName, int kind, String subtitle) {
        this.questId = questId;
        this.questName = questName;
        this.kind = kind;
        // A null subtitle becomes empty so that encode always has a string to write.
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public static void encode(QuestToastPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.questId);
        buf.m_130070_(pkt.questName);
        buf.writeByte(pkt.kind);
        buf.m_130070_(pkt.subtitle);
    }

    public static QuestToastPacket decode(FriendlyByteBuf buf) {
        return new QuestToastPacket(buf.m_130277_(), buf.m_130277_(), buf.readByte(), buf.m_130277_());
    }

    public static void handle(QuestToastPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the call onto the main thread. DistExecutor makes sure the client-only
        // handler class is reached only when running on the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> QuestToastHandler.show(
                        pkt.questId, pkt.questName, pkt.kind, pkt.subtitle)));
        ctx.get().setPacketHandled(true);
    }
}

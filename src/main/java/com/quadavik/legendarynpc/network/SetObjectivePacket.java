/*
 * Lets a player set one quest objective's done state, then resends that player's quest log. The
 * quest is named by a single string, which handle splits at the first colon into a definition id
 * and a quest key. The objective is chosen by its index in that quest's objectives list. Only
 * senders passing m_7500_ are served, and every failed check returns silently.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.quest.QuestAdmin;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetObjectivePacket {
    /** Format: "definitionId:questKey". */
    private final String questId;
    private final int objectiveIndex;
    private final boolean done;

    public SetObjectivePacket(String questId, int objectiveIndex, boolean done) {
        // A null id becomes an empty string so encode can write it; that string has no colon, so
        // handle ignores it.
        this.questId = questId == null ? "" : questId;
        this.objectiveIndex = objectiveIndex;
        this.done = done;
    }

    public static void encode(SetObjectivePacket p, FriendlyByteBuf buf) {
        buf.m_130070_(p.questId);
        buf.m_130130_(p.objectiveIndex);
        buf.writeBoolean(p.done);
    }

    public static SetObjectivePacket decode(FriendlyByteBuf buf) {
        return new SetObjectivePacket(buf.m_130277_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(SetObjectivePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null || !p.m_7500_()) return;
            int split = pkt.questId.indexOf(':');
            // Example: "guard:patrol" gives split 5, definition "guard" and key "patrol". A
            // missing colon gives -1 and ":patrol" gives 0, so both are rejected. "a:b:c" splits
            // into "a" and "b:c".
            if (split <= 0) return;
            String definitionId = pkt.questId.substring(0, split);
            String questKey = pkt.questId.substring(split + 1);
            QuestDefinition q = QuestAdmin.find(definitionId, questKey);
            if (q == null) return;
            // With three objectives, only indexes 0 to 2 pass; -1 or 3 are ignored rather than
            // throwing.
            if (pkt.objectiveIndex < 0 || pkt.objectiveIndex >= q.objectives.size()) return;
            QuestAdmin.setObjective(p, definitionId, q.objectives.get(pkt.objectiveIndex), pkt.done);
            // Sent after setObjective so the refreshed log reflects the change just made.
            RequestQuestLogPacket.sendTo(p);
        });
        ctx.get().setPacketHandled(true);
    }
}

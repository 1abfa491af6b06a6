/*
 * Records on the server that the sender has read a quest, by setting an NpcProgress flag named
 * READ_PREFIX plus the quest's local id under its definition. handle splits the incoming id at the
 * first colon and checks that QuestManager knows that quest. It sets the flag to 1 only when the
 * flag is not already positive. Malformed or unknown ids are ignored without a reply.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.config.QuestManager;
import com.quadavik.legendarynpc.data.NpcProgress;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: mark a quest as read (cosmetic only; gives no rewards).
 */
public class MarkQuestReadPacket {
    /** {@link NpcProgress} flag key prefix marking a quest as read. */
    public static final String READ_PREFIX = "__read:";

    public final String questId;

    public MarkQuestReadPacket(String questId) {
        this.questId = questId;
    }

    public static void encode(MarkQuestReadPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.questId);
    }

    public static MarkQuestReadPacket decode(FriendlyByteBuf buf) {
        return new MarkQuestReadPacket(buf.m_130277_());
    }

    public static void handle(MarkQuestReadPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Quest ids arrive as "<definitionId>:<localId>".
            int cut = pkt.questId.indexOf(':');
            // cut <= 0 rejects ids with no colon (-1) and ids that start with one, which would
            // give an empty definition id; e.g. "smith:intro" splits into "smith" and "intro", and
            // "smith:a:b" gives the local id "a:b".
            if (cut <= 0) return;
            String defId = pkt.questId.substring(0, cut);
            String localId = pkt.questId.substring(cut + 1);
            Map<String, QuestDefinition> quests = QuestManager.all().get(defId);
            // An unknown definition or local id ends the request before any flag is touched.
            if (quests == null || !quests.containsKey(localId)) return;
            String readKey = READ_PREFIX + localId;
            // A flag that is already positive is left as it is, so repeated reads do not write it
            // again.
            if (NpcProgress.getFlag(sender, defId, readKey) > 0) return;
            NpcProgress.setFlag(sender, defId, readKey, 1);
        });
        ctx.get().setPacketHandled(true);
    }
}

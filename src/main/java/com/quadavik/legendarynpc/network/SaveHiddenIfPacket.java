/*
 * Carries an entity id, a definition id and the hidden_if conditions as JSON text. The handler
 * saves them with NpcDefinitionManager.setHiddenIf, and only after that save succeeds does it
 * refresh NPCs and quest markers.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.QuestMarkerService;
import com.quadavik.legendarynpc.registry.ModEntities;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Replaces an NPC definition's {@code hidden_if} conditions. Requires creative mode.
 *
 * <p>On save, every loaded NPC of that definition re-applies the definition and
 * the sender's quest markers are invalidated.
 */
public class SaveHiddenIfPacket {

    public final int entityId;
    public final String definitionId;
    public final String conditionsJson;

    public SaveHiddenIfPacket(int entityId, String definitionId, String conditionsJson) {
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.conditionsJson = conditionsJson;
    }

    public static void encode(SaveHiddenIfPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
        // The conditions are capped at 32767 characters, and decode reads them with the same cap.
        buf.m_130072_(pkt.conditionsJson, 32767);
    }

    public static SaveHiddenIfPacket decode(FriendlyByteBuf buf) {
        return new SaveHiddenIfPacket(buf.m_130242_(), buf.m_130277_(), buf.m_130136_(32767));
    }

    public static void handle(SaveHiddenIfPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("NPC editing requires creative mode"), true);
                return;
            }
            // On failure the handler returns before any NPC is re-applied or any marker is
            // invalidated.
            if (!NpcDefinitionManager.setHiddenIf(pkt.definitionId, pkt.conditionsJson)) {
                sender.m_5661_(Component.m_237113_("Could not save hidden_if"), true);
                return;
            }

            // Walks every level and skips NPCs whose definition id differs from the one just
            // saved.
            for (ServerLevel level : sender.m_20194_().m_129785_()) {
                for (NpcEntity npc : level.m_143280_(ModEntities.NPC.get(), e -> true)) {
                    if (!pkt.definitionId.equals(npc.getDefinitionId())) continue;
                    // The definition is read again after the save, so the updated hidden_if
                    // applies; a null result leaves that NPC as it is.
                    NpcDefinition def = NpcDefinitionManager.get(npc.getDefinitionId());
                    if (def != null) npc.applyDefinition(def);
                }
            }

            // Only the sender is passed, so other players' quest markers are not invalidated here.
            // This runs after the NPCs have been updated.
            com.quadavik.legendarynpc.event.QuestMarkerService.invalidate(sender);

            sender.m_5661_(Component.m_237113_("Saved hidden_if"), true);
        });
        ctx.get().setPacketHandled(true);
    }
}

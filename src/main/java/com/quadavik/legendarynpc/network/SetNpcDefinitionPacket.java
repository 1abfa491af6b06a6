/*
 * Rebinds a live NPC entity to another definition id on the server thread. handle checks the
 * sender and the permission gate, then looks up the entity id in the sender's level and confirms
 * the definition exists. If both are found, it stores the id and applies the definition. It then
 * sends an OpenNpcEditorPacket to that player only. A permission failure or an unknown definition
 * is reported to the sender, while a missing or non-NPC entity is dropped without a message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client → server: bind the NPC identified by entity id to the given
 * NpcDefinition. Server validates the definition exists, applies it to the
 * live entity, then re-opens the editor for the sender.
 */
public class SetNpcDefinitionPacket {
    public final int entityId;
    public final String definitionId;

    public SetNpcDefinitionPacket(int entityId, String definitionId) {
        this.entityId = entityId;
        this.definitionId = definitionId;
    }

    public static void encode(SetNpcDefinitionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
    }

    public static SetNpcDefinitionPacket decode(FriendlyByteBuf buf) {
        return new SetNpcDefinitionPacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(SetNpcDefinitionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Either condition is enough: a sender passing m_20310_(2) or m_7500_ gets through.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // The id is resolved only in the level returned by m_284548_ for the sender, so an NPC
            // in another level is not found and the request ends silently.
            Entity entity = sender.m_284548_().m_6815_(pkt.entityId);
            if (!(entity instanceof NpcEntity npc)) return;

            NpcDefinition def = NpcDefinitionManager.get(pkt.definitionId);
            // The definition is checked before the entity is touched, so an unknown id leaves the
            // NPC's current binding unchanged.
            if (def == null) {
                sender.m_5661_(Component.m_237113_("Unknown NPC: " + pkt.definitionId), true);
                return;
            }
            npc.setDefinitionId(pkt.definitionId);
            npc.applyDefinition(def);
            sender.m_5661_(Component.m_237113_("Switched to " + pkt.definitionId), true);

            // The reply rebuilds the editor from the manager's current data: the raw NPC and
            // dialog JSON for the new id, plus the full id list. The definition id fills both
            // string slots, and the final flag is passed as true.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(
                            npc.m_19879_(),
                            pkt.definitionId,
                            pkt.definitionId,
                            NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                            NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                            NpcDefinitionManager.ids(),
                            true));
        });
        ctx.get().setPacketHandled(true);
    }
}

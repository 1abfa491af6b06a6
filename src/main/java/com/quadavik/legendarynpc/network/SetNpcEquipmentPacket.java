/*
 * Changes one appearance slot of a stored NPC definition, then reapplies that definition to
 * matching live entities. handle checks the permission gate and calls
 * NpcDefinitionManager.setAppearanceItem. Only when that call returns true does handle fetch the
 * definition again and walk every level returned by m_129785_ on the sender's server. Entities are
 * chosen by definition id, not by entity id, so one request refreshes all loaded NPCs sharing that
 * definition.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.registry.ModEntities;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: set one appearance item on an NPC definition. Updates the
 * definition and immediately applies the new appearance to all loaded NPCs
 * of that definition. Creative/OP only.
 */
public class SetNpcEquipmentPacket {
    public final String definitionId;
    public final String slotKey;
    public final String itemId;

    public SetNpcEquipmentPacket(String definitionId, String slotKey, String itemId) {
        this.definitionId = definitionId; this.slotKey = slotKey; this.itemId = itemId;
    }

    /**
     * Three strings in a fixed order (definition, slot, item); decode reads them back in the same
     * order.
     */
    public static void encode(SetNpcEquipmentPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130070_(pkt.slotKey);
        buf.m_130070_(pkt.itemId);
    }

    public static SetNpcEquipmentPacket decode(FriendlyByteBuf buf) {
        return new SetNpcEquipmentPacket(buf.m_130277_(), buf.m_130277_(), buf.m_130277_());
    }

    public static void handle(SetNpcEquipmentPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // A false result sends the error and skips the refresh; any checking of the slot key
            // and item id happens inside setAppearanceItem.
            if (!NpcDefinitionManager.setAppearanceItem(pkt.definitionId, pkt.slotKey, pkt.itemId)) {
                sender.m_5661_(Component.m_237113_("Could not update equipment for '" + pkt.definitionId + "'"), true);
                return;
            }
            // Live-apply: refresh every loaded NPC of this definition.
            NpcDefinition def = NpcDefinitionManager.get(pkt.definitionId);
            // If get returns null here, the stored change stands but no entity is refreshed.
            if (def == null) return;
            for (ServerLevel level : sender.m_20194_().m_129785_()) {
                // The predicate calls equals on the packet's id, so an entity whose
                // getDefinitionId is null simply does not match.
                for (NpcEntity npc : level.m_143280_(ModEntities.NPC.get(),
                        e -> pkt.definitionId.equals(e.getDefinitionId()))) {
                    npc.applyDefinition(def);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}

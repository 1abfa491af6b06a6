/*
 * Sends a batch of property edits for one NPC definition to the server, with each value tagged as
 * a string, a boolean or a number. After a permission check, the handler writes every value with
 * NpcDefinitionManager.setProperties. It then re-applies definitions to every loaded NPC in every
 * level, sends a ClientReloadPacket to all clients and refreshes the moving-tool selections.
 * decode fills a LinkedHashMap, so entries reach setProperties in the order the client sent them.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.NpcMovingToolEvents;
import com.quadavik.legendarynpc.registry.ModEntities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SaveNpcEditsPacket {

    /**
     * One of these tags is written before each value; decode treats any unknown tag as a string.
     */
    private static final byte TYPE_STRING  = 0;
    private static final byte TYPE_BOOLEAN = 1;
    private static final byte TYPE_DOUBLE  = 2;

    public final String definitionId;
    /**
     * Keys are property paths; a value is a Boolean, a Number, or anything else, which encode
     * sends as its toString text.
     */
    public final Map<String, Object> values;

    public SaveNpcEditsPacket(String definitionId, Map<String, Object> values) {
        this.definitionId = definitionId;
        this.values = values;
    }

    public static void encode(SaveNpcEditsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.definitionId);
        buf.m_130130_(pkt.values.size());
        for (Map.Entry<String, Object> entry : pkt.values.entrySet()) {
            buf.m_130070_(entry.getKey());
            Object v = entry.getValue();
            // Boolean is tested before Number, and every Number, including an Integer or a Long,
            // is widened to a double, so 5 arrives as 5.0.
            if (v instanceof Boolean b) {
                buf.writeByte(TYPE_BOOLEAN);
                buf.writeBoolean(b);
            } else if (v instanceof Number n) {
                buf.writeByte(TYPE_DOUBLE);
                buf.writeDouble(n.doubleValue());
            } else {
                buf.writeByte(TYPE_STRING);
                // A null value is written as an empty string and decodes as a String.
                buf.m_130070_(v == null ? "" : v.toString());
            }
        }
    }

    public static SaveNpcEditsPacket decode(FriendlyByteBuf buf) {
        String defId = buf.m_130277_();
        int n = buf.m_130242_();
        // Insertion order keeps the entries in the order they were written.
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String path = buf.m_130277_();
            byte type = buf.readByte();
            // TYPE_STRING has no case of its own; it and any tag other than 1 or 2 fall to the
            // default branch, which reads a string.
            switch (type) {
                case TYPE_BOOLEAN -> values.put(path, buf.readBoolean());
                case TYPE_DOUBLE  -> values.put(path, buf.readDouble());
                default           -> values.put(path, buf.m_130277_());
            }
        }
        return new SaveNpcEditsPacket(defId, values);
    }

    public static void handle(SaveNpcEditsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // Unlike the other save packets, passing either the m_20310_(2) check or the m_7500_
            // check is enough.
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }

            boolean ok = NpcDefinitionManager.setProperties(pkt.definitionId, pkt.values);
            if (!ok) {
                sender.m_5661_(Component.m_237113_("Could not save " + pkt.definitionId), true);
                return;
            }

            // There is no definition-id filter here, so every loaded NPC in every level re-applies
            // its own current definition.
            for (ServerLevel level : sender.m_20194_().m_129785_()) {
                for (NpcEntity npc : level.m_143280_(ModEntities.NPC.get(), e -> true)) {
                    NpcDefinition def = NpcDefinitionManager.get(npc.getDefinitionId());
                    if (def != null) npc.applyDefinition(def);
                }
            }
            // Every connected client is told to reload, not only the sender.
            ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new ClientReloadPacket());
            // This runs after the definitions are re-applied, so the refresh sees NPCs in their
            // updated state.
            NpcMovingToolEvents.refreshSelections(sender.m_20194_());

            sender.m_5661_(Component.m_237113_("Saved " + pkt.definitionId), true);
        });
        ctx.get().setPacketHandled(true);
    }
}

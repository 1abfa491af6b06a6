/*
 * Server-side handler that turns a typed template name into a definition id, asks
 * NpcDefinitionManager.createTemplate to make it, and reopens the sender's NPC editor on the new
 * template. The packet carries an entity id and the raw name, encoded in that order. The enqueued
 * task runs a fixed sequence: sender check, permission pair, id normalisation, creation, then the
 * reply packet. Each early exit shows a chat message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Serverside — create a new definition template and reopen the editor. */
public class CreateNpcTemplatePacket {
    public final int entityId;
    public final String name;

    public CreateNpcTemplatePacket(int entityId, String name) { this.entityId = entityId; this.name = name; }

    public static void encode(CreateNpcTemplatePacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId); buf.m_130070_(pkt.name);
    }

    public static CreateNpcTemplatePacket decode(FriendlyByteBuf buf) {
        return new CreateNpcTemplatePacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(CreateNpcTemplatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            if (!sender.m_20310_(2) && !sender.m_7500_()) {
                sender.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                return;
            }
            // Trims the name, lowercases it, turns spaces into underscores, then drops every
            // character outside a-z, 0-9, '_' and '-'; e.g. " My Guard! " becomes "my guard!",
            // then "my_guard!", then "my_guard".
            String id = pkt.name.trim().toLowerCase().replace(' ', '_').replaceAll("[^a-z0-9_-]", "");
            // A name made only of stripped characters, such as "!!!", leaves an empty id and is
            // refused before anything is created.
            if (id.isEmpty()) { sender.m_5661_(Component.m_237113_("Invalid template name"), true); return; }
            // Every false result from createTemplate is reported as the name already existing.
            if (!NpcDefinitionManager.createTemplate(id)) {
                sender.m_5661_(Component.m_237113_("Template already exists: " + id), true); return;
            }
            sender.m_5661_(Component.m_237113_("Created " + id), true);

            Entity entity = sender.m_284548_().m_6815_(pkt.entityId);
            // If the entity id still resolves to an NpcEntity, that NPC's own definition id goes
            // in the first id slot, otherwise the new id does; the new template always fills the
            // second slot and supplies both JSON strings.
            String current = entity instanceof NpcEntity npc ? npc.getDefinitionId() : id;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(pkt.entityId, current, id, NpcDefinitionManager.rawNpcJson(id),
                            NpcDefinitionManager.rawDialogsJson(id), NpcDefinitionManager.ids(), true));
        });
        ctx.get().setPacketHandled(true);
    }
}

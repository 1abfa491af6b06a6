/*
 * Loads another definition's JSON into the editor for an NPC that already exists. The server
 * resolves the entity only to learn its current definition id. It replies with an
 * OpenNpcEditorPacket that pairs that current id with the requested definition's NPC JSON, its
 * dialogs JSON and the list of all ids. There is no reach check here.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: send a (possibly different) definition's JSON for an existing NPC.
 */
public class RequestNpcJsonPacket {

    public final int entityId;
    public final String definitionId;

    public RequestNpcJsonPacket(int entityId, String definitionId) {
        this.entityId = entityId;
        this.definitionId = definitionId;
    }

    public static void encode(RequestNpcJsonPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
    }

    public static RequestNpcJsonPacket decode(FriendlyByteBuf buf) {
        return new RequestNpcJsonPacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(RequestNpcJsonPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;

            // A sender who fails both the level-2 check and m_7500_ is dropped silently, with no
            // message.
            if (!sender.m_20310_(2) && !sender.m_7500_()) return;

            // Resolve the NPC's current definition so the packet carries it;
            // the requested id drives which JSON we ship.
            Entity entity = sender.m_284548_().m_6815_(pkt.entityId);
            // When the entity id does not resolve to an NpcEntity, the current slot falls back to
            // the requested id, so both slots carry the same value.
            String current = entity instanceof NpcEntity npc ? npc.getDefinitionId() : pkt.definitionId;
            // The JSON always comes from the requested definition, not from the NPC's current one.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new OpenNpcEditorPacket(pkt.entityId, current, pkt.definitionId,
                            NpcDefinitionManager.rawNpcJson(pkt.definitionId),
                            NpcDefinitionManager.rawDialogsJson(pkt.definitionId),
                            NpcDefinitionManager.ids(), true));
        });
        ctx.get().setPacketHandled(true);
    }
}

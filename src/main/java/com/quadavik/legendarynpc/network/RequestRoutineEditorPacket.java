/*
 * Handles a client's request to open the routine editor on one NPC. The entity id goes to the
 * server, which checks the sender and looks the entity up in the sender's level. It then replies
 * to that player alone with an OpenRoutineEditorPacket. The reply carries the NPC id, its
 * definition id, the routines as JSON text and the sender's current edit index from
 * NpcRouteEditing.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.NpcRouteEditing;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client → server: the player is opening the routine editor on a specific NPC.
 * Server fetches the current routines as JSON and replies with
 * {@link OpenRoutineEditorPacket}.
 */
public class RequestRoutineEditorPacket {

    public final int entityId;

    public RequestRoutineEditorPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(RequestRoutineEditorPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
    }

    public static RequestRoutineEditorPacket decode(FriendlyByteBuf buf) {
        return new RequestRoutineEditorPacket(buf.m_130242_());
    }

    public static void handle(RequestRoutineEditorPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run inline, so the entity lookup and the definition reads
        // happen on the server's main thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender, or one that fails the m_7500_ check, gets no reply and no message, so
            // the request is silently dropped.
            if (player == null || !player.m_7500_()) return;
            Entity e = player.m_284548_().m_6815_(pkt.entityId);
            // An id that matches nothing in the sender's level, or matches an entity that is not
            // an NPC, is ignored.
            if (!(e instanceof NpcEntity npc)) return;

            // Routines are read from the definition, not from the entity, so every NPC that shares
            // this definition id shows the same list.
            String json = NpcDefinitionManager.routinesArray(npc.getDefinitionId()).toString();
            int editIndex = com.quadavik.legendarynpc.event.NpcRouteEditing.editIndex(player);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenRoutineEditorPacket(npc.m_19879_(), npc.getDefinitionId(),
                            json, editIndex));
        });
        ctx.get().setPacketHandled(true);
    }
}

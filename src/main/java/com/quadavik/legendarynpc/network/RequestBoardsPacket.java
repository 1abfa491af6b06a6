/*
 * Answers a client's request for a definition's boards JSON with a BoardsDataPacket sent to the
 * same player. Only a sender who passes m_7500_ gets a reply. Requests with no sender, and senders
 * who fail that check, are dropped without a message.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C→S: a creative player asked for a definition's boards JSON. */
public class RequestBoardsPacket {

    public final int entityId;
    public final String definitionId;

    public RequestBoardsPacket(int entityId, String definitionId) {
        this.entityId = entityId;
        this.definitionId = definitionId;
    }

    public static void encode(RequestBoardsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130070_(pkt.definitionId);
    }

    public static RequestBoardsPacket decode(FriendlyByteBuf buf) {
        return new RequestBoardsPacket(buf.m_130242_(), buf.m_130277_());
    }

    public static void handle(RequestBoardsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            // Unlike the editing packets, this packet has no level-2 path: only m_7500_ decides.
            if (sender == null || !sender.m_7500_()) return;
            // The entity id is not used on the server. It is echoed back so the client can match
            // the boards data to its NPC.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new BoardsDataPacket(pkt.entityId, pkt.definitionId,
                            NpcDefinitionManager.rawBoardsJson(pkt.definitionId)));
        });
        ctx.get().setPacketHandled(true);
    }
}

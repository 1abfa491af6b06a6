/*
 * Sends one NPC's marker text and a hidden-for-viewer flag from server to client, where
 * QuestMarkerClient.set applies them on the main thread, only on the client dist.
 */
package com.quadavik.legendarynpc.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: set or clear one NPC's quest marker text/visibility. */
public class QuestMarkerPacket {
    public final int entityId;
    public final String marker;
    public final boolean hiddenForViewer;

    public QuestMarkerPacket(int entityId, String marker, boolean hiddenForViewer) {
        this.entityId = entityId;
        // A null marker is stored as "", so encode always has a string to write and the client
        // receives "" for a null marker.
        this.marker = marker == null ? "" : marker;
        this.hiddenForViewer = hiddenForViewer;
    }

    public static void encode(QuestMarkerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        // Entity id, marker, then flag; decode reads them back in this order through left-to-right
        // argument evaluation.
        buf.m_130070_(pkt.marker);
        buf.writeBoolean(pkt.hiddenForViewer);
    }

    public static QuestMarkerPacket decode(FriendlyByteBuf buf) {
        // The decoded string goes through the same constructor and its null check as a packet
        // built on the server.
        return new QuestMarkerPacket(buf.m_130242_(), buf.m_130277_(), buf.readBoolean());
    }

    public static void handle(QuestMarkerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The entity id, marker and flag are passed through unchanged.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                com.quadavik.legendarynpc.client.QuestMarkerClient.set(
                        pkt.entityId, pkt.marker, pkt.hiddenForViewer)));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Tells the client which entity is selected, together with an anchor position and roam radius, and
 * hands all five values to NpcSelectionHighlight.setSelected on the client. The one-argument
 * constructor sets the anchor and radius to zero. The wire order differs from the constructor
 * order: id and radius come first, then the three anchor ints.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.NpcSelectionHighlight;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: tells the client which NPC is selected, together with its
 * roam anchor and radius, and hands them to {@link NpcSelectionHighlight}.
 */
public class SelectNpcPacket {
    /**
     * Sentinel id of -1 for callers. Nothing in this class checks for it; it is passed to
     * setSelected like any other id.
     */
    public static final int NONE = -1;

    private final int entityId;
    private final int anchorX, anchorY, anchorZ;
    private final int roamRadius;

    public SelectNpcPacket(int entityId) {
        this(entityId, 0, 0, 0, 0);
    }

    public SelectNpcPacket(int entityId, int anchorX, int anchorY, int anchorZ, int roamRadius) {
        this.entityId = entityId;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.roamRadius = roamRadius;
    }

    /**
     * entityId and roamRadius go through m_130130_ while the anchors use fixed writeInt, so decode
     * must use the matching reads in this same order.
     */
    public static void encode(SelectNpcPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.m_130130_(pkt.roamRadius);
        buf.writeInt(pkt.anchorX);
        buf.writeInt(pkt.anchorY);
        buf.writeInt(pkt.anchorZ);
    }

    public static SelectNpcPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        int radius = buf.m_130242_();
        int ax = buf.readInt();
        int ay = buf.readInt();
        int az = buf.readInt();
        // The values were read as id, radius, x, y, z but are passed in the constructor's order,
        // with the radius moved to the end.
        return new SelectNpcPacket(entityId, ax, ay, az, radius);
    }

    public static void handle(SelectNpcPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // unsafeRunWhenOn only runs the inner supplier on the client dist. The nested lambda keeps
        // NpcSelectionHighlight from being loaded on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> NpcSelectionHighlight.setSelected(pkt.entityId, pkt.anchorX, pkt.anchorY, pkt.anchorZ, pkt.roamRadius)));
        ctx.get().setPacketHandled(true);
    }
}

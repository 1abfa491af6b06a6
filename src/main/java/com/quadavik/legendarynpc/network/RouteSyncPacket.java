/*
 * Moves one NPC's routine-editor state from the server to the client and hands it to
 * NpcRouteOverlay. The constructor swaps a null name, loop, points or path for "", "cycle" or an
 * empty list, so encode never meets a null. The byte stream has no tags, so encode and decode must
 * keep the same field order and the same string limits. handle runs the overlay call only on the
 * client side, so a dedicated server never touches the client class.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.client.NpcRouteOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client. Carries the current routine editor state for one NPC:
 * the waypoints, the routine metadata (routine count + which one is being
 * edited + whether it is the active one), the playback progress, the
 * selected point, and the precomputed path (plus its reachability flag).
 */
public class RouteSyncPacket {

    /**
     * One waypoint: exact double coordinates, unlike the block positions in path, plus an integer
     * wait that is sent unchanged.
     */
    public static final class Point {
        public final double x, y, z; public final int wait;
        public Point(double x, double y, double z, int wait) {
            this.x = x; this.y = y; this.z = z; this.wait = wait;
        }
    }

    public final int entityId;
    public final boolean routeMode;
    public final String routineName;
    public final String loop;
    public final int routineCount;
    public final int editIndex;
    public final boolean editedIsActive;
    public final int currentIndex;
    public final int selectedPoint;    // -1 = none
    public final List<Point> points;
    public final List<BlockPos> path;
    public final boolean reachable;

    public RouteSyncPacket(int entityId, boolean routeMode, String routineName, String loop,
                            int routineCount, int editIndex, boolean editedIsActive,
                            int currentIndex, int selectedPoint, List<Point> points,
                            List<BlockPos> path, boolean reachable) {
        this.entityId = entityId;
        this.routeMode = routeMode;
        this.routineName = routineName == null ? "" : routineName;
        // Only a null loop is replaced with "cycle"; any other value passes through and must fit
        // the 16-character limit used by encode.
        this.loop = loop == null ? "cycle" : loop;
        this.routineCount = routineCount;
        this.editIndex = editIndex;
        this.editedIsActive = editedIsActive;
        this.currentIndex = currentIndex;
        this.selectedPoint = selectedPoint;
        // Non-null lists are stored by reference, so changes the caller makes later show up in
        // what gets encoded.
        this.points = points == null ? new ArrayList<>() : points;
        this.path = path == null ? new ArrayList<>() : path;
        this.reachable = reachable;
    }

    public static void encode(RouteSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.entityId);
        buf.writeBoolean(pkt.routeMode);
        // These limits of 128 and 16 must match the reads in decode, or the two sides fall out of
        // step.
        buf.m_130072_(pkt.routineName, 128);
        buf.m_130072_(pkt.loop, 16);
        buf.m_130130_(pkt.routineCount);
        buf.m_130130_(pkt.editIndex);
        buf.writeBoolean(pkt.editedIsActive);
        buf.m_130130_(pkt.currentIndex);
        // Shifted by one so that the "none" value of -1 is written as 0; selectedPoint 3 is
        // written as 4, and decode subtracts 1 to get it back.
        buf.m_130130_(pkt.selectedPoint + 1);
        // The count goes first, then each point's three doubles and its wait, so decode knows how
        // many entries to read.
        buf.m_130130_(pkt.points.size());
        for (Point p : pkt.points) {
            buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
            buf.m_130130_(p.wait);
        }
        // The path goes after the points, with its own count, followed by the reachable flag as
        // the last field.
        buf.m_130130_(pkt.path.size());
        for (BlockPos pos : pkt.path) buf.m_130064_(pos);
        buf.writeBoolean(pkt.reachable);
    }

    public static RouteSyncPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.m_130242_();
        boolean routeMode = buf.readBoolean();
        String name = buf.m_130136_(128);
        String loop = buf.m_130136_(16);
        int routineCount = buf.m_130242_();
        int editIndex = buf.m_130242_();
        boolean editedIsActive = buf.readBoolean();
        int currentIndex = buf.m_130242_();
        // Undoes the +1 shift from encode: a received 0 becomes -1, meaning no selection.
        int selected = buf.m_130242_() - 1;
        int n = buf.m_130242_();
        // The list capacity comes straight from the received count.
        List<Point> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            points.add(new Point(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.m_130242_()));
        }
        int m = buf.m_130242_();
        List<BlockPos> path = new ArrayList<>(m);
        for (int i = 0; i < m; i++) path.add(buf.m_130135_());
        boolean reachable = buf.readBoolean();
        return new RouteSyncPacket(entityId, routeMode, name, loop, routineCount, editIndex,
                editedIsActive, currentIndex, selected, points, path, reachable);
    }

    public static void handle(RouteSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the main thread and only on the client; on a dedicated server the inner lambda
        // is never called.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> com.quadavik.legendarynpc.client.NpcRouteOverlay.accept(pkt)));
        ctx.get().setPacketHandled(true);
    }
}

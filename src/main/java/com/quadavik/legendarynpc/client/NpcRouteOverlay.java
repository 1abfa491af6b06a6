/*
 * Holds the last route snapshot received from the server and draws it around the matching NPC.
 * accept replaces the whole snapshot and clear resets it. updateHover tests a ray from the
 * player's eye against every point box and records the nearest hit. render reads the same static
 * state to draw dashed connectors, the live walking path, point boxes with poles, billboard labels
 * and a header. All fields are static and shared by these calls, so a hover index only has meaning
 * against the current point list.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.network.RouteSyncPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * In-world helper drawn while a routine is being edited: a connected path through
 * every route point (numbered, wait times shown), the bot's live walking path to
 * the active point, a highlighted box around the point under the crosshair and a
 * pulsing box around the selected point.
 */
public final class NpcRouteOverlay {

    /**
     * Length in blocks of the hover ray, so points farther than this from the eye cannot be
     * hovered.
     */
    private static final double HOVER_REACH = 48.0;
    /**
     * Half-width of a point box; pointBox makes each box 0.44 wide and 0.44 tall.
     */
    private static final double POINT_HALF = 0.22;

    /**
     * -1 means no NPC is tracked; isRouteMode and render both treat a negative id as nothing to
     * show.
     */
    private static int entityId = -1;
    private static boolean routeMode = false;
    private static String routineName = "";
    /**
     * Only the exact value "cycle" draws a closing segment from the last point back to the first.
     */
    private static String loop = "cycle";
    private static int routineCount = 0;
    private static int editIndex = 0;
    private static boolean editedIsActive = false;
    /**
     * Index into points of the point being walked to; render bounds-checks it, since -1 or an
     * out-of-range value can arrive.
     */
    private static int currentIndex = -1;
    /**
     * -1 selects nothing; when colours are chosen, a selected point wins over a hovered one.
     */
    private static int selectedPoint = -1;
    private static List<RouteSyncPacket.Point> points = new ArrayList<>();
    private static List<BlockPos> path = new ArrayList<>();
    /**
     * Chooses cyan for the live path when true and red when false.
     */
    private static boolean reachable = true;

    /** Index of the point currently under the crosshair, or -1. */
    private static int hovered = -1;

    private NpcRouteOverlay() {
    }

    /**
     * Every field takes the packet's values, but hovered is kept unless it now points past the new
     * list.
     */
    public static void accept(RouteSyncPacket packet) {
        entityId = packet.entityId;
        routeMode = packet.routeMode;
        routineName = packet.routineName;
        loop = packet.loop;
        routineCount = packet.routineCount;
        editIndex = packet.editIndex;
        editedIsActive = packet.editedIsActive;
        currentIndex = packet.currentIndex;
        selectedPoint = packet.selectedPoint;
        points = packet.points;
        path = packet.path;
        reachable = packet.reachable;
        // Example: hovered 4 with a new 3-point list becomes -1, while hovered 1 stays even if it
        // now names a different point; the next updateHover recomputes it.
        if (hovered >= points.size()) {
            hovered = -1;
        }
    }

    /**
     * routineName, loop, the counts and currentIndex are left as they were; that is enough because
     * isRouteMode, updateHover and render all stop on a negative entityId.
     */
    public static void clear() {
        entityId = -1;
        routeMode = false;
        points = new ArrayList<>();
        path = new ArrayList<>();
        hovered = -1;
        selectedPoint = -1;
    }

    /** Whether route mode is active for a tracked NPC. */
    public static boolean isRouteMode() {
        // Needs both the flag and a tracked entity, so after clear this is false.
        return routeMode && entityId >= 0;
    }

    public static int entityId() {
        return entityId;
    }

    public static int hoveredPoint() {
        return hovered;
    }

    public static int selectedPoint() {
        return selectedPoint;
    }

    public static int pointCount() {
        return points.size();
    }

    public static String routineName() {
        return routineName;
    }

    public static int editIndex() {
        return editIndex;
    }

    public static int routineCount() {
        return routineCount;
    }

    private static AABB pointBox(RouteSyncPacket.Point p) {
        // The box is centred on x/z and rises from the point's y: a point at (10, 64, 10) gives x
        // and z from 9.78 to 10.22 and y from 64 to 64.44.
        return new AABB(p.x - POINT_HALF, p.y, p.z - POINT_HALF, p.x + POINT_HALF, p.y + POINT_HALF * 2, p.z + POINT_HALF);
    }

    public static void updateHover() {
        // Reset first so that every early return leaves no hover.
        hovered = -1;
        if (!isRouteMode() || points.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // No ray test while f_91074_ is null or f_91080_ is set, which leaves hovered at -1.
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        Vec3 eye = mc.f_91074_.m_20299_(1.0F);
        Vec3 look = mc.f_91074_.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(look.m_82490_(HOVER_REACH));
        double best = Double.MAX_VALUE;
        // Every point is tested and the smallest d wins, so when boxes overlap along the ray the
        // nearer one is hovered; on an exact tie the lower index stays because the comparison is
        // strict.
        for (int i = 0; i < points.size(); i++) {
            AABB box = pointBox(points.get(i)).m_82400_(0.12);
            Optional<Vec3> hit = box.m_82371_(eye, end);
            if (!hit.isEmpty()) {
                double d = hit.get().m_82557_(eye);
                if (d < best) {
                    best = d;
                    hovered = i;
                }
            }
        }
    }

    public static void render(PoseStack pose, MultiBufferSource.BufferSource buffers, Entity npc, float pulse) {
        // Draws only for the entity whose id matches the snapshot, so a snapshot for another NPC
        // draws nothing here.
        if (entityId < 0 || npc.m_19879_() != entityId) {
            return;
        }
        // When points is empty but a path exists, the path still draws.
        if (points.isEmpty() && path.isEmpty()) {
            return;
        }
        VertexConsumer lines = buffers.m_6299_(NpcRenderTypes.SELECTION_LINES);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        int n = points.size();

        // Connecting line between consecutive points (closing segment only in cycle loops).
        for (int i = 0; i < n; i++) {
            RouteSyncPacket.Point a = points.get(i);
            boolean closing = (i == n - 1);
            // n points give n-1 open segments, and the last pass would draw the closing segment
            // back to 0. That pass is skipped unless the loop is "cycle" with at least 3 points,
            // since with 2 points it would retrace the first segment. Example: 4 cycle points draw
            // 1-2, 2-3, 3-4 and 4-1.
            if (closing && (!loop.equals("cycle") || n < 3)) {
                break;
            }
            RouteSyncPacket.Point b = points.get(closing ? 0 : i + 1);
            // The closing segment is fainter (alpha 0.30 against 0.45); all segments sit 0.12
            // above the points' y.
            float r = 0.95F, g = 0.62F, b2 = 0.2F, al = closing ? 0.30F : 0.45F;
            dashed(lines, matrix, normal, a.x, a.y + 0.12, a.z, b.x, b.y + 0.12, b.z, r, g, b2, al);
        }

        // Live walking path from the bot to the point being walked.
        if (!path.isEmpty() && editedIsActive) {
            // The colour is chosen once and reused for the trailing dashed link to the target.
            float r = reachable ? 0.30F : 0.95F;
            float g = reachable ? 0.90F : 0.25F;
            float b = reachable ? 0.95F : 0.25F;
            double px = npc.m_20185_();
            double py = npc.m_20186_() + 0.1;
            double pz = npc.m_20189_();
            // Each node is drawn at its block centre (x+0.5, z+0.5), 0.1 above the block's y, and
            // px/py/pz carry the previous end so segments join, starting from the NPC.
            for (BlockPos node : path) {
                double nx = node.m_123341_() + 0.5;
                double ny = node.m_123342_() + 0.1;
                double nz = node.m_123343_() + 0.5;
                line(lines, matrix, normal, px, py, pz, nx, ny, nz, r, g, b, 0.9F);
                px = nx;
                py = ny;
                pz = nz;
            }
            // After the loop px/py/pz hold the last node, so this dashed link joins the path's end
            // to the target point.
            if (currentIndex >= 0 && currentIndex < n) {
                RouteSyncPacket.Point t = points.get(currentIndex);
                dashed(lines, matrix, normal, px, py, pz, t.x, t.y + 0.1, t.z, r, g, b, 0.5F);
            }
        }

        // The points themselves.
        for (int i = 0; i < n; i++) {
            RouteSyncPacket.Point p = points.get(i);
            float r;
            float g;
            float b;
            float a;
            // Colour priority is selected, then hovered, then the active target (only while
            // editedIsActive), then the default orange also used by the connectors.
            if (i == selectedPoint) {
                r = 1.0F;
                g = 1.0F;
                b = 1.0F;
                // With pulse between 0.3 and 0.8, the alpha runs from 0.5 to 1.0.
                a = pulse + 0.2F;
            } else if (i == hovered) {
                r = 1.0F;
                g = 0.9F;
                b = 0.55F;
                a = 1.0F;
            } else if (editedIsActive && i == currentIndex) {
                r = 0.35F;
                g = 0.95F;
                b = 0.45F;
                a = 0.95F;
            } else {
                r = 0.95F;
                g = 0.62F;
                b = 0.2F;
                a = 0.85F;
            }
            AABB box = pointBox(p);
            if (i == hovered || i == selectedPoint) {
                box = box.m_82400_(0.05);
            }
            LevelRenderer.m_109646_(pose, lines, box, r, g, b, a);
            // Short pole above the point box.
            line(lines, matrix, normal, p.x, p.y + POINT_HALF * 2, p.z, p.x, p.y + 0.9, p.z, r, g, b, a * 0.6F);
        }

        buffers.m_109912_(NpcRenderTypes.SELECTION_LINES);

        // Labels.
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        Camera camera = mc.f_91063_.m_109153_();
        for (int i = 0; i < n; i++) {
            RouteSyncPacket.Point p = points.get(i);
            // Labels are 1-based and a positive wait is appended after two spaces; e.g. index 0
            // with wait 30 reads "1  1.5s".
            String label = String.valueOf(i + 1);
            if (p.wait > 0) {
                label += "  " + formatWait(p.wait);
            }
            // Hovered points get no special label colour here, unlike their boxes.
            int color = (i == selectedPoint) ? 0xFFFFFF
                    : (editedIsActive && i == currentIndex) ? 0x7CF77C
                    : 0xF2A040;
            pose.m_85836_();
            // The label sits 1.0 above the point, just over the 0.9 pole top.
            pose.m_85837_(p.x, p.y + 1.0, p.z);
            pose.m_252781_(camera.m_253121_());
            pose.m_85841_(-0.025F, -0.025F, 0.025F);
            Matrix4f m = pose.m_85850_().m_252922_();
            // Shifting left by half the text width centres the label on the point.
            float w = -font.m_92895_(label) / 2.0F;
            // 0xF000F0 is full brightness.
            font.m_271703_(label, w, 0.0F, color, false, m, buffers, Font.DisplayMode.SEE_THROUGH, 0x40000000, 0xF000F0);
            pose.m_85849_();
        }

        // Header above the NPC name.
        if (n > 0 || routeMode) {
            // An empty routineName falls back to "routine"; e.g. "patrol" in route mode while not
            // active reads "patrol  [route mode]  (inactive now)".
            String header = (routineName.isEmpty() ? "routine" : routineName)
                    + (routeMode ? "  [route mode]" : "")
                    + (editedIsActive ? "" : "  (inactive now)");
            pose.m_85836_();
            // Anchored at the NPC's x/z, 0.75 above f_82292_ of its box.
            pose.m_85837_(npc.m_20185_(), npc.m_20191_().f_82292_ + 0.75, npc.m_20189_());
            pose.m_252781_(camera.m_253121_());
            pose.m_85841_(-0.025F, -0.025F, 0.025F);
            Matrix4f m = pose.m_85850_().m_252922_();
            font.m_271703_(header, -font.m_92895_(header) / 2.0F, 0.0F, routeMode ? 0x7CE8F7 : 0xC8C8D0, false, m,
                    buffers, Font.DisplayMode.SEE_THROUGH, 0x40000000, 0xF000F0);
            pose.m_85849_();
        }

        buffers.m_109911_();
    }

    private static String formatWait(int ticks) {
        // At 20 ticks per second, whole seconds print without a decimal (40 gives "2s") and others
        // with one (30 gives "1.5s"); Locale.ROOT keeps the decimal point a dot.
        if (ticks % 20 == 0) {
            return (ticks / 20) + "s";
        }
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0);
    }

    private static void line(VertexConsumer lines, Matrix4f matrix, Matrix3f normal,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             float r, float g, float b, float a) {
        float dx = (float) (x2 - x1);
        float dy = (float) (y2 - y1);
        float dz = (float) (z2 - z1);
        // The length is floored at 0.0001 so a zero-length segment gives no NaN; the normalised
        // direction is used as the normal for both vertices.
        float len = Math.max(0.0001F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        dx /= len;
        dy /= len;
        dz /= len;
        lines.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_252939_(normal, dx, dy, dz).m_5752_();
        lines.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_252939_(normal, dx, dy, dz).m_5752_();
    }

    /** A dashed line between two points; very long spans are drawn solid. */
    private static void dashed(VertexConsumer lines, Matrix4f matrix, Matrix3f normal,
                               double x1, double y1, double z1, double x2, double y2, double z2,
                               float r, float g, float b, float a) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Spans shorter than 0.001 draw nothing.
        if (len < 0.001) {
            return;
        }
        // Above 256 blocks, one solid segment replaces the roughly len/0.8 dashes.
        if (len > 256) {
            line(lines, matrix, normal, x1, y1, z1, x2, y2, z2, r, g, b, a);
            return;
        }
        double dash = 0.5;
        double gap = 0.3;
        // Each step is 0.8: a 0.5 dash then a 0.3 gap, with the last dash clipped at len. For len
        // 2.0 the dashes cover 0-0.5, 0.8-1.3 and 1.6-2.0.
        for (double t = 0; t < len; t += dash + gap) {
            double t2 = Math.min(len, t + dash);
            double f1 = t / len;
            double f2 = t2 / len;
            line(lines, matrix, normal, x1 + dx * f1, y1 + dy * f1, z1 + dz * f1,
                    x1 + dx * f2, y1 + dy * f2, z1 + dz * f2, r, g, b, a);
        }
    }
}

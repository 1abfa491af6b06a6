package com.quadavik.legendarynpc.client.screen;

import java.util.List;

/** Pure helpers behind the prompt-canvas edge-bundling pass — the range-overlap conflict checks,
 *  the on-axis rail re-attach, the waypoint free-slot finder, and the badge label. */
public final class EdgeGeometry {
    private EdgeGeometry() {}

    /** Label for a bundled back-edge badge: the source board numbers, comma-joined. With
     *  {@code truncate} and more than 4 numbers, only the first three are shown plus a "+N" overflow.
     *  Empty for no sources. */
    public static String badgeLabel(List<Integer> nums, boolean truncate) {
        if (nums == null || nums.isEmpty()) return "";
        // The cut applies only above 4 numbers, so the overflow is always at least "+2":
        // [1,2,3,4,5] gives "1,2,3 +2", while four numbers are shown in full.
        int shown = truncate && nums.size() > 4 ? 3 : nums.size();
        StringBuilder sb = new StringBuilder();
        for (int n : nums.subList(0, shown)) {
            if (sb.length() > 0) sb.append(",");
            sb.append(n);
        }
        if (shown < nums.size()) sb.append(" +").append(nums.size() - shown);
        return sb.toString();
    }

    /** Half-open-safe range intersection (strict: touching endpoints do not overlap). */
    public static boolean rangesOverlap(int a1, int a2, int b1, int b2) {
        // [0,10] and [10,20] do not overlap. Each range must be given as lo then hi.
        return a1 < b2 && a2 > b1;
    }

    /** True if a vertical waypoint segment at {@code x} spanning {@code [ylo,yhi]} would sit within 4px
     *  of an already-placed vertical segment (recorded as {@code {x, ylo, yhi}}) with an overlapping
     *  span — i.e. the two parallel rails would visually merge. Non-overlapping spans may share a
     *  column safely, which is why we track each segment's full Y-range, not just its X. */
    public static boolean hasVConflict(List<int[]> used, int x, int ylo, int yhi) {
        for (int[] u : used)
            if (Math.abs(u[0] - x) < 4 && rangesOverlap(ylo, yhi, u[1], u[2])) return true;
        return false;
    }

    /** True if a horizontal waypoint segment at {@code y} spanning {@code [xlo,xhi]} would sit within 4px
     *  of an already-placed horizontal segment (recorded as {@code {y, xlo, xhi}}) with an overlapping
     *  X-span — two parallel H-rails merging on screen. The horizontal dual of {@link #hasVConflict}. */
    public static boolean hasHConflict(List<int[]> used, int y, int xlo, int xhi) {
        for (int[] u : used)
            if (Math.abs(u[0] - y) < 4 && rangesOverlap(xlo, xhi, u[1], u[2])) return true;
        return false;
    }

    /** When the waypoint at index {@code si} in {@code path} moves from {@code oldX} to {@code newX},
     *  update its two neighbours' endpoints ({@code {x1,y1,x2,y2}}) that referenced the old X so the
     *  rails stay connected. */
    public static void reattachNeighborH(List<int[]> path, int si, int oldX, int newX) {
        if (si > 0) { int[] prev = path.get(si - 1);
            // Neighbours are matched by coordinate value, so every endpoint equal to oldX moves,
            // which keeps a shared corner joined at both ends.
            if (prev[0] == oldX) prev[0] = newX; if (prev[2] == oldX) prev[2] = newX; }
        // The bounds checks let the first and last waypoints, which have only one neighbour, be
        // moved.
        if (si < path.size() - 1) { int[] next = path.get(si + 1);
            if (next[0] == oldX) next[0] = newX; if (next[2] == oldX) next[2] = newX; }
    }

    /** Vertical dual of {@link #reattachNeighborH}: when a Y waypoint at index {@code si} moves from
     *  {@code oldY} to {@code newY}, update its neighbours' endpoints ({@code {x1,y1,x2,y2}}) that
     *  referenced the old Y so the rails stay connected on the new rail column. */
    public static void reattachNeighborV(List<int[]> path, int si, int oldY, int newY) {
        if (si > 0) { int[] prev = path.get(si - 1);
            if (prev[1] == oldY) prev[1] = newY; if (prev[3] == oldY) prev[3] = newY; }
        if (si < path.size() - 1) { int[] next = path.get(si + 1);
            if (next[1] == oldY) next[1] = newY; if (next[3] == oldY) next[3] = newY; }
    }

    /** Nearest X within {@code [minX,maxX]} to {@code iX} that is at least 5px from every reserved
     *  X-center in ALL {@code pools}, for a waypoint rail. Steps by 5px, trying right before left at
     *  each distance; null if no such X exists. */
    public static Integer findFreeXMulti(int iX, int minX, int maxX, List<List<Integer>> pools,
                            boolean strict) {
        // Clamping first keeps the start inside the range. If minX > maxX the loop never runs.
        iX = clamp(iX, minX, maxX);
        // Candidates lie on iX±5k. The first step tests iX itself once, then the order goes right,
        // then left, e.g. iX=100 in [80,120] tries 100, 105, 95, 110, 90.
        for (int d = 0; d <= maxX - minX; d += 5) {
            int a = iX + d;
            if (a <= maxX && freeInAll(a, pools)) return a;
            int b = iX - d;
            if (d > 0 && b >= minX && freeInAll(b, pools)) return b;
        }
        return strict ? null : null;
    }

    /** True when {@code x} is ≥5px from every reserved value in every pool. */
    public static boolean freeInAll(int x, List<List<Integer>> pools) {
        for (List<Integer> pool : pools)
            for (int u : pool) if (Math.abs(u - x) < 5) return false;
        return true;
    }

    /** Clamps {@code v} into {@code [lo, hi]}. */
    public static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}

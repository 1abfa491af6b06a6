package com.quadavik.legendarynpc.client.screen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Orthogonal dialog-graph layout &amp; routing. Nodes, edges and start targets
 * are loaded in, {@link #layoutDialogGraph()} places the nodes (or
 * {@link #routeEdges()} re-routes edges for the current positions), and the
 * results are read back from the fields.
 *
 * <p>Node coordinates are canvas-relative (0,0 = top-left).</p>
 */
public final class GraphLayout {

    // --- layout state, written by the pipeline ------------------------------
    final Map<String, DialogGraphModel.DialogNode> dialogNodes = new LinkedHashMap<>();
    /**
     * Ports are pixel x positions on the source's bottom (out) and the target's top (in).
     * routeEdges rebuilds both port maps from scratch on every call.
     */
    final Map<DialogGraphModel.DialogEdge, Integer> edgeInPort = new LinkedHashMap<>();
    final Map<DialogGraphModel.DialogEdge, Integer> edgeOutPort = new LinkedHashMap<>();
    /**
     * A lane is an index within its corridor, counted from 0. Only forward edges that need a
     * horizontal jog get one.
     */
    final Map<DialogGraphModel.DialogEdge, Integer> edgeLanes = new LinkedHashMap<>();
    /**
     * Only edges whose target top is at most 6 px below the source top get a gutter x here.
     */
    final Map<DialogGraphModel.DialogEdge, Integer> edgeBackGutter = new LinkedHashMap<>();
    final Map<DialogGraphModel.DialogEdge, List<Integer>> edgeBadgeNums = new LinkedHashMap<>();
    /**
     * Keyed by the source row's depth, meaning the corridor just below that row.
     */
    final Map<Integer, List<DialogGraphModel.DialogEdge>> corridorLanes = new LinkedHashMap<>();
    /**
     * Keyed by the pixel y of a row's bottom edge, not by depth. A source that sits off its
     * computed row gets no entry and falls back to 0.
     */
    final Map<Integer, Integer> corridorStubReserve = new LinkedHashMap<>();
    /**
     * layoutDialogGraph replaces this map wholesale rather than filling it in place, hence not
     * final.
     */
    Map<String, Integer> nodeDepths = new LinkedHashMap<>();
    /**
     * Both cell maps hold indices into indexedNodes. They are valid only until a node is added or
     * moved and buildNodeIndex runs again.
     */
    final Map<Integer, List<Integer>> nodeColCells = new HashMap<>();
    final Map<Integer, List<Integer>> nodeRowCells = new HashMap<>();

    // The graph itself.
    final List<DialogGraphModel.DialogEdge> dialogEdges = new ArrayList<>();
    /**
     * Parallel to dialogEdges by index. Entries beyond the shorter of the two lists are ignored
     * when badges are built.
     */
    final List<Integer> edgeAnswerNums = new ArrayList<>();
    final List<String> startTargets = new ArrayList<>();
    // Canvas-relative polyline segments {x1,y1,x2,y2} of downward edges.
    final Map<DialogGraphModel.DialogEdge, List<int[]>> edgePaths = new LinkedHashMap<>();
    // Index snapshot used during edge routing (avoids re-allocating in inner loops).
    DialogGraphModel.DialogNode[] indexedNodes = new DialogGraphModel.DialogNode[0];
    // Lazy-flush flag: set by markEdgesDirty, cleared & recomputed in flushEdgeRouting.
    boolean edgesDirty = false;
    // Stable per-edge hue identity, driven by edge-creation order (NOT depth
    // sort) so a connection keeps the same colour through relayouts. New edges
    // take the next value of the additive sequence h_n = (h_0 + n*φ⁻¹) mod 1,
    // which spreads maximally across the hue wheel. Recomputed only on a full
    // layout; routeEdges does not touch this.
    final Map<DialogGraphModel.DialogEdge, Float> edgeHues = new LinkedHashMap<>();

    // Box size + routing-grid cell edge (px).
    static final int NODE_W = 132, NODE_H = 30, INDEX_CELL = 128;

    /**
     * The margins here (16 px left, 3 px right, 3 px above and below) must match the rectangle
     * tests in segClearV and segClearH. Each node is entered in every cell its padded box spans,
     * which lets those checks look at a single cell. Example: a node at x=120 covers column cells
     * floorDiv(104,128)=0 through floorDiv(255,128)=1.
     */
    void buildNodeIndex() {
        indexedNodes = dialogNodes.values().toArray(new DialogGraphModel.DialogNode[0]);
        nodeRowCells.clear();
        nodeColCells.clear();
        final int C = INDEX_CELL;
        for (int i = 0; i < indexedNodes.length; i++) {
            DialogGraphModel.DialogNode n = indexedNodes[i];
            // Row cells → horizontal edge-conflict checks.
            for (int c = Math.floorDiv(n.y - 3, C); c <= Math.floorDiv(n.y + NODE_H + 3, C); c++)
                nodeRowCells.computeIfAbsent(c, k -> new ArrayList<>()).add(i);
            // Column cells → vertical edge-conflict checks.
            for (int c = Math.floorDiv(n.x - 16, C); c <= Math.floorDiv(n.x + NODE_W + 3, C); c++)
                nodeColCells.computeIfAbsent(c, k -> new ArrayList<>()).add(i);
        }
    }

    /** Vertical segment at pixel column x from y1 to y2: true if no non-endpoint node
     * touches it. */
    boolean segClearV(int x, int y1, int y2,
                      DialogGraphModel.DialogNode ignoreA, DialogGraphModel.DialogNode ignoreB) {
        // Touching counts as blocked, since the bounds checks are inclusive. Only the column's one
        // cell is looked up; the y range is tested per candidate.
        int lo = Math.min(y1, y2), hi = Math.max(y1, y2);
        List<Integer> candidates = nodeColCells.get(Math.floorDiv(x, INDEX_CELL));
        if (candidates == null) return true;
        for (int i : candidates) {
            DialogGraphModel.DialogNode n = indexedNodes[i];
            if (n == ignoreA || n == ignoreB) continue;
            if (x >= n.x - 16 && x <= n.x + NODE_W + 3
                    && hi >= n.y - 3 && lo <= n.y + NODE_H + 3)
                return false;
        }
        return true;
    }

    /** Horizontal segment at pixel row y from x1 to x2: true if no non-endpoint node
     * touches it. */
    boolean segClearH(int y, int x1, int x2,
                      DialogGraphModel.DialogNode ignoreA, DialogGraphModel.DialogNode ignoreB) {
        // Mirror of segClearV with rows and columns swapped, using the same margins.
        int lo = Math.min(x1, x2), hi = Math.max(x1, x2);
        List<Integer> candidates = nodeRowCells.get(Math.floorDiv(y, INDEX_CELL));
        if (candidates == null) return true;
        for (int i : candidates) {
            DialogGraphModel.DialogNode n = indexedNodes[i];
            if (n == ignoreA || n == ignoreB) continue;
            if (y >= n.y - 3 && y <= n.y + NODE_H + 3
                    && hi >= n.x - 16 && lo <= n.x + NODE_W + 3)
                return false;
        }
        return true;
    }

    /** Route an edge going downward (sx1,sy1) → (sx2,sy2) through free channels.
     * Returns a list of {x1,y1,x2,y2} segments. preferMid is the preferred
     * horizontal mid-channel y. */
    List<int[]> routeDown(DialogGraphModel.DialogNode a, DialogGraphModel.DialogNode b,
                          int sx1, int sy1, int sx2, int sy2, int preferMid) {
        // Vertical end segments keep their source-to-target direction. Horizontal segments are
        // stored with the smaller x first.
        List<int[]> path = new ArrayList<>();
        // Straight drop if the ports line up and the column is clear.
        if (sx1 == sx2 && segClearV(sx1, sy1, sy2, a, b)) {
            path.add(new int[]{sx1, sy1, sx1, sy2});
            return path;
        }
        // Try an S-dogleg via a horizontal mid-channel that clears ALL nodes.
        // Scan channels near preferMid first, then fan outward.
        final int FAN = 60, STEP = 5;
        for (int offset = 0; offset <= FAN; offset += STEP) {
            for (int dir = 0; dir < 2; dir++) {
                int midY = preferMid + (dir == 0 ? offset : -offset);
                // A channel must lie more than 3 px below the source port and above the target
                // port, so a jog never sits on a node border.
                if (midY <= sy1 + 3 || midY >= sy2 - 3) continue;
                if (segClearV(sx1, sy1, midY, a, b) && segClearH(midY, sx1, sx2, a, b)
                        && segClearV(sx2, midY, sy2, a, b)) {
                    path.add(new int[]{sx1, sy1, sx1, midY});
                    path.add(new int[]{Math.min(sx1, sx2), midY, Math.max(sx1, sx2), midY});
                    path.add(new int[]{sx2, midY, sx2, sy2});
                    return path;
                }
                if (offset == 0) break; // both directions give the same channel at offset 0
            }
        }
        // If no clean S-channel exists, route a vertical corridor beside a node
        // first, then return to the target x on a clear channel.
        int midY1 = Math.min(sy1 + 8, sy2 - 4);
        // With close rows the two jog rows can cross: sy1=100, sy2=110 gives midY1=106 and
        // midY2=104. This is why the middle run is stored with min/max.
        int midY2 = Math.max(sy2 - 8, sy1 + 4);
        List<Integer> detours = new ArrayList<>();
        for (DialogGraphModel.DialogNode n : dialogNodes.values()) {
            detours.add(n.x - 8);
            detours.add(n.x + NODE_W + 8);
        }
        // Candidate corridors sit 8 px outside each node's left and right edges. They are tried
        // nearest first to the midpoint between the two ports.
        detours.sort(Comparator.comparingInt(x -> Math.abs(x - (sx1 + sx2) / 2)));
        for (int detourX : detours) {
            if (!segClearV(sx1, sy1, midY1, a, b)) continue;
            if (!segClearH(midY1, sx1, detourX, a, b)) continue;
            if (!segClearV(detourX, midY1, midY2, a, b)) continue;
            if (!segClearH(midY2, detourX, sx2, a, b)) continue;
            if (!segClearV(sx2, midY2, sy2, a, b)) continue;
            path.add(new int[]{sx1, sy1, sx1, midY1});
            path.add(new int[]{Math.min(sx1, detourX), midY1, Math.max(sx1, detourX), midY1});
            path.add(new int[]{detourX, Math.min(midY1, midY2), detourX, Math.max(midY1, midY2)});
            path.add(new int[]{Math.min(detourX, sx2), midY2, Math.max(detourX, sx2), midY2});
            path.add(new int[]{sx2, midY2, sx2, sy2});
            return path;
        }
        // No clean channel found — return a simple dogleg using the
        // preferred mid-y as a best-effort fallback.
        path.add(new int[]{sx1, sy1, sx1, preferMid});
        path.add(new int[]{Math.min(sx1, sx2), preferMid, Math.max(sx1, sx2), preferMid});
        path.add(new int[]{sx2, preferMid, sx2, sy2});
        return path;
    }

    /** Flag edges as stale; the next flush recomputes the paths once. */
    void markEdgesDirty() { edgesDirty = true; }

    /** Flush dirty edge state (ports + routing + corridors), so the cost is
     * only paid when something actually changed. */
    void flushEdgeRouting() {
        if (!edgesDirty) return;
        edgesDirty = false;
        routeEdges();
    }

    /** Re-run corridor lanes, badge assignments, backward gutters, port assignments
     * and vertical edge routing using the current node positions. */
    void routeEdges() {
        // Every clearance check reads the index, and nodes may have moved since the last call.
        buildNodeIndex();
        Map<String, Integer> depth = nodeDepths;
        // Ports come first because the lane order and the straight-drop test below both read them.
        computeEdgePorts(depth);

        // 1. Corridor lanes (must run before routing: lanes pick each edge's
        //    preferred mid-channel).
        corridorLanes.clear();
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            if (a == null || b == null) continue;
            Integer sd = depth.get(e.from()), td = depth.get(e.to());
            if (sd == null || td == null || td <= sd) continue;
            // One-row edges with a shared port x drop straight down and
            // don't need a corridor lane.
            Integer ox = edgeOutPort.get(e), ix = edgeInPort.get(e);
            // Matches the straight-drop case in computeEdgePorts, where both ports get the same x.
            if (ox != null && ox.equals(ix) && td == sd + 1) continue;
            corridorLanes.computeIfAbsent(sd, k -> new ArrayList<>()).add(e);
        }
        edgeLanes.clear();
        for (var entry : corridorLanes.entrySet()) {
            List<DialogGraphModel.DialogEdge> lst = new ArrayList<>(entry.getValue());
            // Lanes are ordered by outPort+inPort, twice the mean port x, so the edge lying
            // furthest left takes lane 0, nearest the source row. Example: ports 40/200 (sum 240)
            // rank ahead of 150/150 (sum 300).
            lst.sort(Comparator.comparingInt(e -> edgeOutPort.getOrDefault(e, 0) + edgeInPort.getOrDefault(e, 0)));
            for (int i = 0; i < lst.size(); i++) edgeLanes.put(lst.get(i), i);
        }

        edgeBadgeNums.clear();
        // Edges that compare equal share one map key, so their answer numbers collect in one list.
        for (int i = 0; i < dialogEdges.size() && i < edgeAnswerNums.size(); i++)
            edgeBadgeNums.computeIfAbsent(dialogEdges.get(i), k -> new ArrayList<>()).add(edgeAnswerNums.get(i));

        // 2. Backward-edge gutters
        edgeBackGutter.clear();
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            // An edge counts as backward here when the target's top is at most 6 px below the
            // source's top.
            if (a == null || b == null || b.y > a.y + 6) continue;
            edgeBackGutter.put(e, computeBackGutter(a, b, e));
        }

        // 3. Edge paths — obstacle-aware S-dogleg
        edgePaths.clear();
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            if (a == null || b == null) continue;
            int sx1 = edgeOutPort.getOrDefault(e, a.x + NODE_W / 2);
            int sx2 = edgeInPort.getOrDefault(e, b.x + NODE_W / 2);
            int sy1 = a.y + NODE_H;
            int sy2 = b.y;
            if (sy2 <= sy1 + 6) continue; // backward edge — routed via gutter separately
            // Lanes keep parallel corridor edges in separate horizontal
            // channels. Edges without a lane still get room inside the
            // corridor so their jog does not sit on the node border.
            Integer lane = edgeLanes.get(e);
            // The reserve is looked up by the source's bottom y. The stub reserve comes first,
            // then 8 px, then 5 px per lane. Example: sy1=70, reserve 19, lane 2 gives preferMid
            // 70+19+8+10=107; with no lane it is 70+19+8+12=109.
            int stubReserve = corridorStubReserve.getOrDefault(sy1, 0);
            int preferMid = sy1 + stubReserve + 8 + (lane == null ? 12 : lane * 5);
            edgePaths.put(e, routeDown(a, b, sx1, sy1, sx2, sy2, preferMid));
        }
        // Deconflict segments — prevents vertical (or horizontal) overlap of two
        // edges sharing the same x (or y) channel.
        deconflictPaths();
    }

    /** Compute a clear gutter lane for a backward edge (target at or above its
     * source). The lane must not touch any node rect. We scan candidate lanes
     * on the preferred side first, then flip sides. */
    int computeBackGutter(DialogGraphModel.DialogNode a, DialogGraphModel.DialogNode b,
                          DialogGraphModel.DialogEdge e) {
        int outX = edgeOutPort.getOrDefault(e, a.x + NODE_W / 2);
        int inX = edgeInPort.getOrDefault(e, b.x + NODE_W / 2);
        // The downward stub clears the stub reserve under the source row by 4 px, and the return
        // run passes 8 px above the target.
        int reserve = corridorStubReserve.getOrDefault(a.y + NODE_H, 0);
        int yDown = a.y + NODE_H + reserve + 4;
        int yTop = b.y - 8;
        // Prefer the side the target leans to; fall back to its opposite.
        int side = (b.x + NODE_W / 2 < a.x + NODE_W / 2) ? -1 : +1;
        // Left lanes start 20 px left of the leftmost node, right lanes 8 px past the rightmost
        // right edge, just outside the 16 px and 3 px clearance margins. Equal centre x picks the
        // right side.
        int gutter = side < 0
                ? Math.min(a.x, b.x) - 20
                : Math.max(a.x, b.x) + NODE_W + 8;
        for (int attempt = 0; attempt < 2; attempt++) {
            int dir = attempt == 0 ? side : -side;
            int base = dir < 0
                    ? Math.min(a.x, b.x) - 20
                    : Math.max(a.x, b.x) + NODE_W + 8;
            // Up to 21 lanes per side are tried, stepping 6 px outward from the base.
            for (int off = 0; off <= 120; off += 6) {
                int candidate = base + dir * off;
                // The first run may touch the source and the last run the target; the vertical run
                // must clear every node.
                if (!segClearH(yDown, outX, candidate, a, null)) continue;
                if (!segClearV(candidate, yTop, yDown, null, null)) continue;
                if (!segClearH(yTop, candidate, inX, null, b)) continue;
                return candidate;
            }
        }
        return gutter; // no clear lane found: use the preferred side's base lane
    }

    /** Post-route pass: nudge edge segments to avoid exact-channel overlap so two
     * edges do not visually coalesce when both use the same x (or y). */
    void deconflictPaths() {
        // Paths are visited in edgePaths order, which follows dialogEdges. Earlier edges keep
        // their channels and later ones are moved off them.
        List<int[]> usedV = new ArrayList<>(); // {x, y1, y2}
        List<int[]> usedH = new ArrayList<>(); // {y, x1, x2}
        for (var entry : edgePaths.entrySet()) {
            List<int[]> path = entry.getValue();
            var e = entry.getKey();
            // Every key in edgePaths has both nodes present, so a and b are never null here.
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            for (int si = 0; si < path.size(); si++) {
                int[] seg = path.get(si);
                // A zero-length segment counts as vertical.
                boolean vertical = seg[0] == seg[2];
                if (vertical) {
                    int x = seg[0], y1 = Math.min(seg[1], seg[3]), y2 = Math.max(seg[1], seg[3]);
                    if (EdgeGeometry.hasVConflict(usedV, x, y1, y2)) {
                        boolean first = si == 0, last = si == path.size() - 1;
                        // Shifts are tried in the order +5, -5, +10, -10 … ±30. When none fits,
                        // the segment keeps its place and is still recorded as used.
                        for (int off = 5; off <= 30; off += 5) {
                            boolean moved = false;
                            for (int sign = 0; sign < 2; sign++) {
                                int ox = x + (sign == 0 ? off : -off);
                                // End segments must stay attached inside their node's width.
                                if ((first && (ox < a.x + 6 || ox > a.x + NODE_W - 6))
                                        || (last && (ox < b.x + 6 || ox > b.x + NODE_W - 6))) continue;
                                if (EdgeGeometry.hasVConflict(usedV, ox, y1, y2)) continue;
                                if (!segClearV(ox, y1, y2, a, b)) continue;
                                EdgeGeometry.reattachNeighborH(path, si, x, ox);
                                seg[0] = ox; seg[2] = ox;
                                // Moving an end segment moves its port as well. A straight drop is
                                // both first and last, so both of its ports move.
                                if (first) edgeOutPort.put(e, ox);
                                if (last) edgeInPort.put(e, ox);
                                x = ox;
                                moved = true;
                                break;
                            }
                            if (moved) break;
                        }
                    }
                    usedV.add(new int[]{x, y1, y2});
                } else {
                    int y = seg[1], x1 = Math.min(seg[0], seg[2]), x2 = Math.max(seg[0], seg[2]);
                    if (EdgeGeometry.hasHConflict(usedH, y, x1, x2)) {
                        for (int off = 5; off <= 30; off += 5) {
                            boolean moved = false;
                            for (int sign = 0; sign < 2; sign++) {
                                int oy = y + (sign == 0 ? off : -off);
                                // The first jog (segment 1) may not move up to within 2 px of the
                                // source's bottom.
                                if (oy <= a.y + NODE_H + 2 && si == 1) continue;
                                if (EdgeGeometry.hasHConflict(usedH, oy, x1, x2)) continue;
                                if (!segClearH(oy, x1, x2, a, b)) continue;
                                EdgeGeometry.reattachNeighborV(path, si, y, oy);
                                seg[1] = oy; seg[3] = oy;
                                y = oy;
                                moved = true;
                                break;
                            }
                            if (moved) break;
                        }
                    }
                    usedH.add(new int[]{y, x1, x2});
                }
            }
        }
    }

    /** Drop the golden-ratio hue sequence onto the edge list (creation order). */
    void computeEdgeHues() {
        edgeHues.clear();
        // 0.618034 is 1/φ, giving hues 0.13, 0.748034, 0.366068 and so on. An edge equal to an
        // earlier one overwrites that entry, so both take the later hue.
        float h = 0.13f;
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            edgeHues.put(e, h);
            h = (h + 0.618034f) % 1.0f;
        }
    }

    /** Assign source & target x-ports per edge with free-channel search so two
     * edges avoid sharing the same attachment x. One-row edges whose columns
     * overlap keep outPort == inPort so they drop straight down. Backward edges
     * get ports last, in their source and target corridors. */
    void computeEdgePorts(Map<String, Integer> depth) {
        edgeOutPort.clear();
        edgeInPort.clear();
        // Forward edges: both ends known and the target deeper than the source.
        List<DialogGraphModel.DialogEdge> forward = new ArrayList<>();
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            if (a == null || b == null) continue;
            Integer sd = depth.get(e.from()), td = depth.get(e.to());
            if (sd == null || td == null || td <= sd) continue;
            forward.add(e);
        }

        // Tracks port x values already claimed per corridor, keyed by the depth of the row above
        // it. Straight drops claim first, then elbows, then backward edges.
        Map<Integer, List<Integer>> corridorUsed = new LinkedHashMap<>();

        // Split forward edges into "clean straight-drop" candidates (one row
        // down, overlapping columns) and elbows (everything else).
        List<DialogGraphModel.DialogEdge> straightCandidates = new ArrayList<>();
        List<DialogGraphModel.DialogEdge> elbows = new ArrayList<>();
        for (DialogGraphModel.DialogEdge e : forward) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            // Unboxing cannot fail here: forward holds only edges whose ends both have depths.
            int sd = depth.get(e.from()), td = depth.get(e.to());
            // lo and hi bound the overlap of the two port ranges. Example: a.x=0 and b.x=100 give
            // lo=106, hi=126 and an ideal x of 116.
            int lo = Math.max(a.x, b.x) + 6;
            int hi = Math.min(a.x + NODE_W, b.x + NODE_W) - 6;
            if (td == sd + 1 && lo <= hi) {
                straightCandidates.add(e);
            } else {
                elbows.add(e);
            }
        }
        // Straight-drops compete in column-width order so the narrowest
        // (most constrained) pair claims its x first.
        straightCandidates.sort(Comparator.comparingInt(e -> {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            return Math.min(a.x + NODE_W, b.x + NODE_W) - Math.max(a.x, b.x);
        }));

        // Demoted edges are appended to elbows before the elbow loop starts, so this loop must
        // stay ahead of it.
        for (DialogGraphModel.DialogEdge e : straightCandidates) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            int sd = depth.get(e.from());
            int lo = Math.max(a.x, b.x) + 6;
            int hi = Math.min(a.x + NODE_W, b.x + NODE_W) - 6;
            int ideal = (lo + hi) / 2;
            List<List<Integer>> pools = Collections.singletonList(
                    corridorUsed.computeIfAbsent(sd, k -> new ArrayList<>()));
            Integer x = EdgeGeometry.findFreeXMulti(ideal, lo, hi, pools, true);
            if (x != null) {
                edgeOutPort.put(e, x);
                edgeInPort.put(e, x);
                corridorUsed.get(sd).add(x);
            } else {
                // No common free x in the column intersection — demote to
                // elbow handling, which picks the source and target x
                // independently.
                elbows.add(e);
            }
        }
        for (DialogGraphModel.DialogEdge e : elbows) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            int sd = depth.get(e.from()), td = depth.get(e.to());
            List<List<Integer>> outPools = Collections.singletonList(
                    corridorUsed.computeIfAbsent(sd, k -> new ArrayList<>()));
            // The in-port x is claimed in every corridor from the source's down to the one above
            // the target, because the final vertical run at that x crosses them all. The out-port
            // is claimed only in the source corridor.
            List<List<Integer>> inPools = new ArrayList<>();
            for (int d = sd; d < td; d++)
                inPools.add(corridorUsed.computeIfAbsent(d, k -> new ArrayList<>()));

            // Each end aims at the other node's centre, clamped into its own port range 6 px
            // inside either edge.
            int outIdeal = EdgeGeometry.clamp(b.x + NODE_W / 2, a.x + 6, a.x + NODE_W - 6);
            int inIdeal  = EdgeGeometry.clamp(a.x + NODE_W / 2, b.x + 6, b.x + NODE_W - 6);

            Integer outX = EdgeGeometry.findFreeXMulti(outIdeal, a.x + 6, a.x + NODE_W - 6,
                    outPools, false);
            // With no free x the ideal is used anyway, even if another edge already holds it.
            if (outX == null) outX = outIdeal;
            corridorUsed.get(sd).add(outX);

            Integer inX = EdgeGeometry.findFreeXMulti(inIdeal, b.x + 6, b.x + NODE_W - 6,
                    inPools, false);
            if (inX == null) inX = inIdeal;

            // Multi-row elbows whose in-port landed on the same x as the
            // out-port: search again starting 5px further right. The chosen
            // in-port x is then claimed in every corridor the edge crosses.
            if (outX.equals(inX) && td != sd + 1) {
                Integer nudged = EdgeGeometry.findFreeXMulti(inX + 5,
                        b.x + 6, b.x + NODE_W - 6, inPools, false);
                if (nudged != null) inX = nudged;
            }
            for (List<Integer> pool : inPools) pool.add(inX);

            edgeOutPort.put(e, outX);
            edgeInPort.put(e, inX);
        }

        // Backward edges: claim a free x in the source's corridor and in the
        // corridor just above the target.
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            DialogGraphModel.DialogNode a = dialogNodes.get(e.from()), b = dialogNodes.get(e.to());
            if (a == null || b == null) continue;
            Integer sd = depth.get(e.from()), td = depth.get(e.to());
            // Same-row edges (td == sd) are handled here as backward.
            if (sd == null || td == null || td > sd) continue; // only backward

            List<List<Integer>> outPools = Collections.singletonList(
                    corridorUsed.computeIfAbsent(sd, k -> new ArrayList<>()));
            // For a target at depth 0 this is corridor -1, which no forward edge claims.
            List<List<Integer>> inPools = Collections.singletonList(
                    corridorUsed.computeIfAbsent(td - 1, k -> new ArrayList<>()));

            int outIdeal = EdgeGeometry.clamp(b.x + NODE_W / 2, a.x + 6, a.x + NODE_W - 6);
            int inIdeal  = EdgeGeometry.clamp(a.x + NODE_W / 2, b.x + 6, b.x + NODE_W - 6);

            Integer outX = EdgeGeometry.findFreeXMulti(outIdeal, a.x + 6, a.x + NODE_W - 6,
                    outPools, false);
            if (outX == null) outX = outIdeal;
            corridorUsed.get(sd).add(outX);

            Integer inX = EdgeGeometry.findFreeXMulti(inIdeal, b.x + 6, b.x + NODE_W - 6,
                    inPools, false);
            if (inX == null) inX = inIdeal;
            corridorUsed.get(td - 1).add(inX);

            edgeOutPort.put(e, outX);
            edgeInPort.put(e, inX);
        }
    }

    /** Nudge a node out of any overlapped node by the minimum translation. */
    void resolveNodeCollision(DialogGraphModel.DialogNode moving) {
        final int SPACING = 6;
        // Extra horizontal padding on the left of each node for its button strip.
        final int LEFT_PAD = 13;
        // At most 12 pushes are made, so a node boxed in on all sides may still overlap
        // afterwards.
        for (int iter = 0; iter < 12; iter++) {
            DialogGraphModel.DialogNode hit = null;
            for (var other : dialogNodes.values()) {
                if (other == moving) continue;
                // Each box is widened by 13 px on its left and by 6 px spacing on the right and
                // bottom. Only the first hit is handled per round.
                if (moving.x - LEFT_PAD < other.x + NODE_W + SPACING
                        && moving.x + NODE_W + SPACING > other.x - LEFT_PAD
                        && moving.y < other.y + NODE_H + SPACING && moving.y + NODE_H + SPACING > other.y) {
                    hit = other;
                    break;
                }
            }
            if (hit == null) return;
            int pushLeft = (moving.x + NODE_W + SPACING) - (hit.x - LEFT_PAD);
            int pushRight = (hit.x + NODE_W + SPACING) - (moving.x - LEFT_PAD);
            int pushUp = (moving.y + NODE_H + SPACING) - hit.y;
            int pushDown = (hit.y + NODE_H + SPACING) - moving.y;
            // The smallest push wins; ties prefer left, then right, then up. Example: same row,
            // x=100 against x=200 gives pushLeft 51, pushRight 251, and pushUp and pushDown 36
            // each, so the node moves up 36 px.
            int min = Math.min(Math.min(pushLeft, pushRight), Math.min(pushUp, pushDown));
            if (min == pushLeft) moving.x -= pushLeft;
            else if (min == pushRight) moving.x += pushRight;
            else if (min == pushUp) moving.y -= pushUp;
            else moving.y += pushDown;
        }
    }

    // ---------------------------------------------------------------------
    // Layout algorithm
    //
    // Layered layout for a top-origin scrollable canvas:
    //   • BFS depth assignment from the start targets.
    //   • Barycenter sweeps to reorder each row.
    //   • x placement pulled toward the parents' mean x.
    //   • y placement with corridor gaps sized to the lanes and stubs.
    //   • Saved positions override the computed layout.
    // ---------------------------------------------------------------------
    void layoutDialogGraph() {
        // ===== STAGE 1 — BFS depth assignment ==============================
        // Ties at equal depth are broken by discovery order.
        Map<String, Integer> depth = new LinkedHashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // Every start target sits at depth 0. A target listed twice is queued twice but keeps
        // depth 0.
        for (String s : startTargets) {
            depth.put(s, 0);
            queue.add(s);
        }
        // Each dequeued node scans every edge, so this stage costs nodes × edges. The first
        // discovery fixes the depth: the fewest hops from any start target.
        while (!queue.isEmpty()) {
            String id = queue.poll();
            int d = depth.get(id);
            for (DialogGraphModel.DialogEdge e : dialogEdges) {
                if (e.from().equals(id) && dialogNodes.containsKey(e.to()) && !depth.containsKey(e.to())) {
                    depth.put(e.to(), d + 1);
                    queue.add(e.to());
                }
            }
        }
        // Unreached nodes go one row below the deepest reached one.
        int orphanDepth = 0;
        // With no start targets, depth is empty and every node lands in row 0.
        for (int v : depth.values()) orphanDepth = Math.max(orphanDepth, v + 1);
        for (String id : dialogNodes.keySet()) {
            if (!depth.containsKey(id)) depth.put(id, orphanDepth);
        }

        // The TreeMap keeps rows in ascending depth, so stage 3 places every parent row before its
        // children's. Within a row the order is discovery order, then unreached nodes in
        // dialogNodes order.
        Map<Integer, List<String>> rows = new TreeMap<>();
        for (var e : depth.entrySet())
            rows.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());

        // Horizontal slot spacing between node left edges.
        final int SLOT = 160;
        final int PAD_X = 10;

        // Children/parent adjacency across all forward edges.
        Map<String, List<String>> parents = new LinkedHashMap<>();
        Map<String, List<String>> children = new LinkedHashMap<>();
        // Only edges into a deeper row count. Back and same-row edges add no parent or child.
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            Integer sd = depth.get(e.from()), td = depth.get(e.to());
            if (sd == null || td == null || td <= sd) continue;
            parents.computeIfAbsent(e.to(), k -> new ArrayList<>()).add(e.from());
            children.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(e.to());
        }

        // ===== STAGE 2 — barycenter sweeps (down then up) ==================
        // Reduces forward-edge crossings by aligning children under parents.
        // Down sweeps leave the first row's order untouched.
        Map<String, Integer> slot = new LinkedHashMap<>();
        for (var rowEntry : rows.entrySet()) {
            List<String> ids = rowEntry.getValue();
            for (int i = 0; i < ids.size(); i++) slot.put(ids.get(i), i);
        }
        final int SWEEPS = 4;
        List<Integer> depthKeys = new ArrayList<>(rows.keySet());
        // Even sweeps go down using parents and odd sweeps go up using children. Up sweeps may
        // also reorder the first row.
        for (int sweep = 0; sweep < SWEEPS; sweep++) {
            boolean down = (sweep % 2 == 0);
            List<Integer> order = new ArrayList<>(depthKeys);
            if (!down) Collections.reverse(order);
            for (Integer d : order) {
                if (down && d.equals(depthKeys.get(0))) continue;
                List<String> ids = rows.get(d);
                Map<String, Double> bary = new LinkedHashMap<>();
                for (String id : ids) {
                    List<String> refs = down ? parents.get(id) : children.get(id);
                    if (refs == null || refs.isEmpty()) {
                        bary.put(id, (double) slot.get(id));
                        continue;
                    }
                    // Example: parents at slots 0 and 3 give 1.5. Nodes without refs keep their
                    // current slot as their key, and List.sort is stable, so ties keep their prior
                    // order.
                    double sum = 0;
                    int n = 0;
                    for (String r : refs) {
                        Integer s = slot.get(r);
                        if (s != null) {
                            sum += s;
                            n++;
                        }
                    }
                    bary.put(id, n == 0 ? slot.get(id) : sum / n);
                }
                // Sorting the row in place also fixes the order stage 3 walks.
                ids.sort(Comparator.comparingDouble(bary::get));
                for (int i = 0; i < ids.size(); i++) slot.put(ids.get(i), i);
            }
        }

        // ===== STAGE 3 — x placement with parent-alignment pull ============
        // The first row is laid out left to right. In later rows each node
        // aims at the mean x of its parents, but never closer than one slot
        // to the previous node in the row.
        for (var rowEntry : rows.entrySet()) {
            int d = rowEntry.getKey();
            List<String> ids = rowEntry.getValue();
            if (d == depthKeys.get(0)) {
                // First-row x values run 10, 170, 330 and so on.
                int x = PAD_X;
                for (String id : ids) {
                    DialogGraphModel.DialogNode n = dialogNodes.get(id);
                    n.x = x;
                    x += SLOT;
                }
                continue;
            }
            // MIN_VALUE marks the row's first node. It is only compared, never added to, so SLOT
            // cannot overflow it.
            int lastRight = Integer.MIN_VALUE;
            for (String id : ids) {
                DialogGraphModel.DialogNode n = dialogNodes.get(id);
                List<String> refs = parents.get(id);
                int want = PAD_X;
                if (refs != null && !refs.isEmpty()) {
                    long sum = 0;
                    int cnt = 0;
                    for (String p : refs) {
                        DialogGraphModel.DialogNode pn = dialogNodes.get(p);
                        if (pn != null) {
                            sum += pn.x;
                            cnt++;
                        }
                    }
                    if (cnt > 0) want = (int) (sum / cnt);
                }
                // Nodes are only pushed right, keeping at least 28 px between boxes (160 - 132).
                // Example: parents at x=10 and 330 want 170, but after a node at 100 this one goes
                // to 260.
                int lower = lastRight == Integer.MIN_VALUE ? PAD_X : lastRight + SLOT;
                n.x = Math.max(want, lower);
                lastRight = n.x;
            }
        }

        // Commit depths; routeEdges reads these.
        nodeDepths = depth;

        // Run full edge routing (corridor lanes, backward gutters, port assignment).
        routeEdges();

        // Backward edges leave stubs below their source node; reserve room in
        // each row's corridor for the most stubs any node of that row has.
        Map<String, Integer> stubCounts = new LinkedHashMap<>();
        for (DialogGraphModel.DialogEdge e : dialogEdges) {
            Integer sd = depth.get(e.from()), td = depth.get(e.to());
            // Same-row edges count as backward here, matching computeEdgePorts.
            if (sd == null || td == null || td > sd) continue;
            stubCounts.merge(e.from(), 1, Integer::sum);
        }
        Map<Integer, Integer> rowStubReserve = new LinkedHashMap<>();
        for (var rowEntry : rows.entrySet()) {
            int maxStubs = 0;
            for (String id : rowEntry.getValue())
                maxStubs = Math.max(maxStubs, stubCounts.getOrDefault(id, 0));
            // Example: two stubs reserve 2*7+5 = 19 px; a row without stubs reserves none.
            rowStubReserve.put(rowEntry.getKey(), maxStubs == 0 ? 0 : (maxStubs * 7 + 5));
        }

        // ===== STAGE 4 — y placement with dynamic corridor gaps ============
        Map<Integer, Integer> rowY = new LinkedHashMap<>();
        int y = 10;
        for (Integer d : rows.keySet()) {
            rowY.put(d, y);
            // Lane counts come from the routeEdges call above. They depend only on depths and x
            // ports, so the stale y there does not matter. The final call replaces its paths.
            int lanes = corridorLanes.getOrDefault(d, Collections.emptyList()).size();
            int reserveForStubReserve = rowStubReserve.getOrDefault(d, 0);
            // Example: 3 lanes and a 19 px reserve give max(36, 19+15+18) = 52, so the next row
            // starts 82 px lower.
            int gap = Math.max(36, reserveForStubReserve + lanes * 5 + 18);
            y += NODE_H + gap;
        }
        // Keyed by each row's bottom pixel y, the same key routeEdges and computeBackGutter look
        // up.
        corridorStubReserve.clear();
        for (var rowEntry : rows.entrySet()) {
            Integer rowTop = rowY.get(rowEntry.getKey());
            if (rowTop != null)
                corridorStubReserve.put(rowTop + NODE_H, rowStubReserve.getOrDefault(rowEntry.getKey(), 0));
        }
        for (var e : depth.entrySet()) {
            DialogGraphModel.DialogNode n = dialogNodes.get(e.getKey());
            n.y = rowY.getOrDefault(e.getValue(), 10);
        }

        // Saved positions override the freshly-computed auto-layout. Any
        // overlap that results from them is left alone except for nodes that
        // were never anchored — adjust those to avoid collisions.
        boolean anySaved = false;
        // Saved positions override the computed spacing, while stub reserves stay keyed on the
        // computed row y.
        for (DialogGraphModel.DialogNode n : dialogNodes.values()) {
            if (n.savedPos != null) {
                n.x = n.savedPos[0];
                n.y = n.savedPos[1];
                anySaved = true;
            }
        }
        if (anySaved) {
            // Only unanchored nodes move, one at a time against all others, so saved nodes never
            // shift.
            for (DialogGraphModel.DialogNode n : dialogNodes.values())
                if (n.savedPos == null) resolveNodeCollision(n);
        }

        // ===== STAGE 5 — hues + final edge routing =========================
        computeEdgeHues();
        // A second routing is needed because node y positions changed after the first one.
        routeEdges();
    }
}

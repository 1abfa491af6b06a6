package com.quadavik.legendarynpc.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Editor screen for an NPC's dialog graph. It handles pan and zoom, per-frame culling, two-pass
 * edge drawing, backward-edge stubs and hover tooltips.
 */
public class NpcEditorScreen extends Screen {

    /** Node and edge layout of the dialog graph. */
    private final GraphLayout graph = new GraphLayout();

    // Layout
    private int panelWidth, panelHeight, panelLeft, bodyTop;
    private String pendingPopupOpen = null; // node id whose edit popup opens on the next frame render

    private boolean hasDialog = false;

    private float   graphPanX  = 0f, graphPanY = 0f;
    private float   graphZoom  = 1.0f;
    private String  selectedDialogId = null;
    private DialogGraphModel.DialogNode draggingNode = null;
    private boolean nodeWasDragged = false;
    private String contextMenuNode = null;

    private String graphNotice   = "";
    private long   graphNoticeTime = 0;

    /**
     * These are static, so a pending restored view outlives this screen instance.
     */
    private static float restorePanX = 0f, restorePanY = 0f, restoreZoom = 1.0f; // view pending re-application

    private DialogGraphModel.DialogNode hoveredEntryToggleNode  = null;
    private DialogGraphModel.DialogNode hoveredSilentToggleNode = null;

    private String popupNode = null;

    private int lastPreviewTop = Integer.MAX_VALUE;
    private boolean pendingFitView = false; // reapplied next frame.
    private boolean pendingViewApplied = false; // restored view is applied on the next frame

    private String previewHoverOpen = null; // graph node currently highlighted from the preview

    private boolean previewHoverNoLink = false; // when set, the selected node's links are not highlighted

    private String hoveredNodeId = null; // graph node currently being hovered (drives link highlight)
    private DialogGraphModel.DialogNode hoveredButtonNode = null;         // node whose button was hovered
    private int    hoveredButtonIndex = -1;                  // 0 = flags, 1 = actions, 2 = conditions

    private final List<DialogGraphModel.PinnedTip> pinnedTips = new ArrayList<>();

    private DialogGraphModel.DialogEdge hoveredStubEdge = null; // hovered backward stub edge
    /**
     * Hit boxes are in world units, stored as {x, y, w, h}, and rebuilt every frame while nodes
     * are drawn.
     */
    private final List<float[]> stubHitBoxes = new ArrayList<>();

    private final List<DialogGraphModel.DialogEdge> stubHitEdges = new ArrayList<>();

    // Graph search
    private EditBox graphSearchBox = null;
    private final Set<String> searchMatches = new LinkedHashSet<>();

    private final List<int[]> badgeRects = new ArrayList<>();

    private final Set<DialogGraphModel.DialogEdge> badgeDone = new HashSet<>();

    private final Set<DialogGraphModel.DialogEdge> pathDone = new HashSet<>();

    private void renderDialogGraph(GuiGraphics g, int mouseX, int mouseY) {
        // Apply the restored camera before anything is drawn.
        if (pendingViewApplied) {
            pendingViewApplied = false;
            graphPanX = restorePanX;
            graphPanY = restorePanY;
            graphZoom = restoreZoom;
        }
        // Deferred view-fit, applied here where node positions are known.
        if (pendingFitView) {
            pendingFitView = false;
            resetGraphView();
        }
        // Center on the pending node and open its edit popup.
        if (pendingPopupOpen != null) {
            String pid = pendingPopupOpen;
            // The request is cleared before the lookup, so if the node no longer exists it is
            // dropped rather than retried.
            pendingPopupOpen = null;
            DialogGraphModel.DialogNode pn = graph.dialogNodes.get(pid);
            if (pn != null) {
                centerOnNode(pn);
                openEditDialogPopup(pid);
            }
        }

        // Graph search box
        if (graphSearchBox != null) {
            graphSearchBox.f_93624_ = hasDialog && popupNode == null && contextMenuNode == null;
            if (!graphSearchBox.f_93624_ && graphSearchBox.m_93696_())
                m_7522_(null);
        }

        // Routing is flushed before the hover test and drawing, so both use the current layout.
        graph.flushEdgeRouting();
        computeGraphHover(mouseX, mouseY);

        final int vxl = panelLeft;
        final int vyt = bodyTop + 2;
        final int vxr = panelLeft + panelWidth;
        final int vyb = graphViewBottom();

        // Empty state, nothing else to draw
        if (!hasDialog) {
            String hint = "This NPC has no dialog yet";
            g.m_280488_(this.f_96547_, hint, panelLeft + (panelWidth - this.f_96547_.m_92895_(hint)) / 2, bodyTop + (panelHeight - 24) / 2 - 36, 0xA0A0A0);
            // This returns before the clip and the push, so there is nothing to undo.
            return; // return, nothing below applies when there's no dialog
        }

        final int clipY0 = bodyTop + 18;
        // With nothing selected, the graph stops 4 px above the preview. lastPreviewTop starts at
        // Integer.MAX_VALUE, so before any preview top is recorded the clip ends at vyb.
        final int clipY1 = selectedDialogId == null ? Math.min(vyb, lastPreviewTop - 4) : vyb;
        g.m_280588_(vxl, clipY0, vxr, clipY1); // clip the graph to its own region

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(vxl + graphPanX, vyt + graphPanY, 0);
        g.m_280168_().m_85841_(graphZoom, graphZoom, 1f);

        // World-space view culling: skip anything outside the visible graph rect (plus a margin).
        // Uses the same inverse transform as the hover hit-test.
        final float vwxl = (-graphPanX) / graphZoom - 160f;
        // This inverts the pan and zoom transform, world = (screen - origin - pan) / zoom, and
        // widens the result by a 160-unit margin. For example, with zoom 2, pan 0 and a 400 px
        // panel, vwxr = 200 + 160 = 360.
        final float vwxr = (vxr - vxl - graphPanX) / graphZoom + 160f;
        final float vwyt = (clipY0 - vyt - graphPanY) / graphZoom - 160f;
        final float vwyb = (clipY1 - vyt - graphPanY) / graphZoom + 160f;

        // DRAW EDGES
        // A backward edge with its answer number, listed as a stub under its source node.
        record StubRef(DialogGraphModel.DialogEdge edge, int answerNum) {}
        // backStubs is rebuilt every frame and keyed by source node id. LinkedHashMap keeps
        // first-seen order.
        final Map<String, List<StubRef>> backStubs = new LinkedHashMap<>();
        badgeRects.clear();
        badgeDone.clear();
        pathDone.clear(); // per-frame: each edge's path is drawn exactly once

        // Two passes so the edges you care about draw on top of the rest:
        //   pass 0, "background" (untouched edges);
        //   pass 1, "foreground" (edges touching the hovered / previewed / selected node).
        for (int pass = 0; pass < 2; pass++) {
        for (int ei = 0; ei < graph.dialogEdges.size(); ei++) {
            DialogGraphModel.DialogEdge edge = graph.dialogEdges.get(ei);
            // edgeAnswerNums may be shorter than dialogEdges. Missing entries become 0, and 0
            // means no badge and no number in the stub label.
            int answerNum = ei < graph.edgeAnswerNums.size() ? graph.edgeAnswerNums.get(ei) : 0;
            DialogGraphModel.DialogNode fn = graph.dialogNodes.get(edge.from()), tn = graph.dialogNodes.get(edge.to());
            if (fn == null || tn == null) continue;
            // Edge culling (world space): skip edges whose bounding box is outside the visible rect.
            if (Math.max(fn.x, tn.x) + 132 < vwxl || Math.min(fn.x, tn.x) > vwxr
                    || Math.max(fn.y, tn.y) + 30 < vwyt || Math.min(fn.y, tn.y) > vwyb) continue;
            boolean touchesSelected = selectedDialogId != null && (edge.from().equals(selectedDialogId) || edge.to().equals(selectedDialogId));
            // An edge counts as backward when its target's top is no more than 6 px below the
            // source's top, so targets on the same row count too. For example, fn.y=100 with
            // tn.y=106 is backward, and tn.y=107 is forward.
            boolean isBackward = tn.y <= fn.y + 6;
            // Stubs are collected only in pass 0, so each backward edge is listed once even though
            // the loop runs twice. Edges culled above get no stub, but the edges of a node being
            // dragged still do.
            if (isBackward && pass == 0)
                backStubs.computeIfAbsent(edge.from(), k -> new ArrayList<>()).add(new StubRef(edge, answerNum));
            // Once a node has actually moved during a drag, every edge touching it is skipped. The
            // stored ports and paths would otherwise point at its old position.
            if (draggingNode != null && nodeWasDragged && (edge.from().equals(draggingNode.id) || edge.to().equals(draggingNode.id))) continue;
            boolean touchesHovered = hoveredNodeId != null && (edge.from().equals(hoveredNodeId) || edge.to().equals(hoveredNodeId));
            boolean highlighted = edge == hoveredStubEdge
                    || touchesHovered
                    || (previewHoverOpen != null && selectedDialogId != null
                        && edge.from().equals(selectedDialogId) && edge.to().equals(previewHoverOpen))
                    || (hoveredStubEdge == null && previewHoverOpen == null && !previewHoverNoLink
                        && hoveredNodeId == null && selectedDialogId != null && touchesSelected);
            // Each edge draws in exactly one pass; a backward edge is only drawn while its stub is hovered.
            if ((pass == 1) != highlighted) continue;
            // A backward edge that got past the pass filter is drawn only when its stub is
            // hovered. Otherwise it shows only as a stub label under its source node.
            if (isBackward && edge != hoveredStubEdge) continue;

            int lineColor = edgeColor(edge, tn.missing, touchesSelected);
            if (isBackward) {
                // Down from the source, across to the gutter, up, and into the target's top.
                int ox = graph.edgeOutPort.getOrDefault(edge, fn.x + 66);
                int ix = graph.edgeInPort.getOrDefault(edge, tn.x + 66);
                int fnBot = fn.y + 30;
                // The horizontal run sits below any stub lines reserved under this bottom edge,
                // plus 4 px.
                int yp = fnBot + graph.corridorStubReserve.getOrDefault(fnBot, 0) + 4;
                int yIn = tn.y - 8;
                // The gutter x is computed once per edge and then reused from edgeBackGutter.
                int cx = graph.edgeBackGutter.computeIfAbsent(edge,
                        k -> graph.computeBackGutter(fn, tn, k));
                hvLine(g, ox, fnBot, ox, yp, lineColor);
                hvLine(g, Math.min(ox, cx), yp, Math.max(ox, cx), yp, lineColor);
                hvLine(g, cx, yIn, cx, yp, lineColor);
                hvLine(g, Math.min(cx, ix), yIn, Math.max(cx, ix), yIn, lineColor);
                hvLine(g, ix, yIn, ix, tn.y, lineColor);
                // badgeDone makes sure each edge gets at most one badge per frame.
                if (answerNum > 0 && badgeDone.add(edge)) {
                    String stubLabel = EdgeGeometry.badgeLabel(graph.edgeBadgeNums.get(edge), false);
                    drawAnswerBadge(g, ox, yp - 4, yp + 12, stubLabel, lineColor);
                }
                continue;
            }
            List<int[]> segs = graph.edgePaths.get(edge);
            if (segs != null) {
                // Routed path: draw its segments, the badge sits on the first segment.
                if (pathDone.add(edge)) {
                    for (int[] s : segs) hvLine(g, s[0], s[1], s[2], s[3], lineColor);
                    if (answerNum > 0 && badgeDone.add(edge)) {
                        String lbl = EdgeGeometry.badgeLabel(graph.edgeBadgeNums.get(edge), true);
                        int right = Math.max(segs.get(0)[1], segs.get(0)[3]);
                        // The badge spans from just below the source node down to 9 px above the
                        // lower end of the first segment.
                        drawAnswerBadge(g, segs.get(0)[0], fn.y + 30 + 1, right - 9, lbl, lineColor);
                    }
                }
                continue;
            }
            // FALLBACK (no routed path): down, across, down.
            int srcX = graph.edgeOutPort.getOrDefault(edge, fn.x + 66);
            int yS   = fn.y + 30;
            int dstX = graph.edgeInPort.getOrDefault(edge, tn.x + 66);
            int yD   = tn.y;
            Integer lobj = graph.edgeLanes.get(edge);
            // y1: the clearance line below the source; lanes spread 5 px apart.
            int y1 = yS + graph.corridorStubReserve.getOrDefault(yS, 0) + 8 + (lobj == null ? 12 : lobj * 5);
            hvLine(g, srcX, yS, srcX, y1, lineColor);
            hvLine(g, Math.min(srcX, dstX), y1, Math.max(srcX, dstX), y1, lineColor);
            hvLine(g, dstX, y1, dstX, yD, lineColor);
        }
        } // pass

        // Compute once, used by the hit-test below.
        DialogGraphModel.DialogNode hovered = null;
        // This is the same inverse transform as the culling bounds, so hover matches what is
        // drawn.
        final float mwx = (mouseX - vxl - graphPanX) / graphZoom;
        final float mwy = (mouseY - vyt - graphPanY) / graphZoom;

        // Reset Stub-hit map for this frame
        stubHitBoxes.clear();
        stubHitEdges.clear();
        hoveredButtonNode = null;
        hoveredButtonIndex = -1;
        hoveredEntryToggleNode  = null;
        hoveredSilentToggleNode = null;

        // DRAW NODES
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            // Hover is tested before culling, so the hovered node is always drawn. If nodes
            // overlap, the last matching node in map order wins.
            boolean isHovered = mwx >= node.x && mwx < node.x + 132 && mwy >= node.y && mwy < node.y + 30;
            if (isHovered) hovered = node;
            // Node culling (world space): a node fully outside the visible rect is not drawn
            // and records no hit boxes.
            if (!isHovered && (node.x + 132 < vwxl || node.x > vwxr
                    || node.y + 30 < vwyt || node.y > vwyb)) continue;
            int bg, border;
            // Background priority is missing, then silent, then entry.
            if (node.missing) {
                bg = 0xE0401515;
            } else if (node.silent) {
                bg = 0xE04A3418;
            } else if (node.entry) {
                bg = 0xE0234A23;
            } else {
                bg = 0xE0202033;
            }
            boolean isSelected = node.id.equals(selectedDialogId);
            // Border priority is selected, then hovered, then the node's state colour.
            if      (isSelected) border = 0xFFFFD24A;
            else if (isHovered)  border = 0xFFFFFFFF;
            else                 border = node.missing ? 0xFFDD4444 : node.silent ? 0xFFE8A33D : node.entry ? 0xFF66BB66 : 0xFF555577;

            g.m_280509_(node.x, node.y, node.x + 132, node.y + 30, bg);
            g.m_280509_(node.x, node.y, node.x + 132, node.y + 1, border);
            g.m_280509_(node.x, node.y + 30-1, node.x + 132, node.y + 30, border);
            g.m_280509_(node.x, node.y, node.x + 1, node.y + 30, border);
            g.m_280509_(node.x + 132-1, node.y, node.x + 132, node.y + 30, border);

            if (searchMatches.contains(node.id)) {
                int hl = 0xFF5AC8FF;
                g.m_280509_(node.x-2, node.y-2, node.x+132+2, node.y, hl);
                g.m_280509_(node.x-2, node.y+30, node.x+132+2, node.y+30+2, hl);
                g.m_280509_(node.x-2, node.y, node.x, node.y+30, hl);
                g.m_280509_(node.x+132, node.y, node.x+132+2, node.y+30, hl);
            }

            String title = node.id;
            int maxTitleW = 100;
            // Titles wider than 100 px are cut so that the text plus ".." stays within 100.
            if (this.f_96547_.m_92895_(title) > maxTitleW)
                title = this.f_96547_.m_92834_(title, maxTitleW - this.f_96547_.m_92895_("..")) + "..";
            g.m_280056_(this.f_96547_, title, node.x + 4, node.y + 4, node.missing ? 0xFF7777 : 0xFFFFFF, false);

            // Flag / action / condition buttons on the node's left side
            for (int bi = 0; bi < 3; bi++) {
                boolean has = (bi == 0) ? node.hasFlags : (bi == 1) ? node.hasActions : node.hasConditions;
                // There are three 9 px buttons spaced 10 px apart, at y+1, y+11 and y+21, so all
                // fit within the 30-unit height.
                int bx = node.x - 12, by = node.y + 1 + bi * 10;
                int fallback = 0xFF45454F;
                int fill = !has ? fallback : (bi==0) ? 0xFFCC4444 : (bi==1) ? 0xFF44AA44 : 0xFFE8A33D;
                boolean bh = mwx>=bx && mwx<bx+9 && mwy>=by && mwy<by+9;
                g.m_280509_(bx, by, bx+9, by+9, fill);
                if (bh) {
                    g.m_280509_(bx, by, bx+9, by+1, 0xFFFFFFFF);
                    g.m_280509_(bx, by+8, bx+9, by+9, 0xFFFFFFFF);
                    g.m_280509_(bx, by, bx+1, by+9, 0xFFFFFFFF);
                    g.m_280509_(bx+8, by, bx+9, by+9, 0xFFFFFFFF);
                    hoveredButtonNode  = node;
                    hoveredButtonIndex = bi;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(bx + 2.5f, by + 2, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                String lbl = bi == 0 ? "F" : bi == 1 ? "A" : "C";
                g.m_280056_(this.f_96547_, lbl, 0, 0, has ? 0xFF14141A : 0xFF8A8A95, false);
                g.m_280168_().m_85849_();
            }

            // Silent (no dialog) + Entry toggle badges along the top
            if (!node.missing) {
                // Silent badge (N), sits LEFT of the Entry badge.
                int nxr = node.x + 132 - 18, nyr = node.y + 2, ns = 7;
                boolean nhov = mwx >= nxr && mwx < nxr + ns && mwy >= nyr && mwy < nyr + ns;
                g.m_280509_(nxr, nyr, nxr + ns, nyr + ns, node.silent ? 0xFFE8A33D : 0xFF45454F);
                if (nhov) {
                    g.m_280509_(nxr,  nyr,    nxr + ns, nyr + 1, 0xFFFFFFFF);
                    g.m_280509_(nxr,  nyr+ns-1, nxr + ns, nyr + ns, 0xFFFFFFFF);
                    g.m_280509_(nxr,  nyr,    nxr + 1,  nyr + ns, 0xFFFFFFFF);
                    g.m_280509_(nxr+ns-1, nyr, nxr + ns, nyr + ns, 0xFFFFFFFF);
                    hoveredSilentToggleNode = node;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(nxr + 1.5f, nyr + 1, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                g.m_280056_(this.f_96547_, "N", 0, 0, node.silent ? 0xFF14141A : 0xFF8A8A95, false);
                g.m_280168_().m_85849_();

                int ex = node.x + 132 - 9, ey = node.y + 2, es = 7;
                boolean eh = mwx >= ex && mwx < ex+es && mwy >= ey && mwy < ey+es;
                g.m_280509_(ex, ey, ex+es, ey+es, node.entry ? 0xFF66BB66 : 0xFF45454F);
                if (eh) {
                    g.m_280509_(ex,    ey,     ex+es, ey+1,   0xFFFFFFFF);
                    g.m_280509_(ex,    ey+es-1, ex+es, ey+es, 0xFFFFFFFF);
                    g.m_280509_(ex,    ey,     ex+1,  ey+es,  0xFFFFFFFF);
                    g.m_280509_(ex+es-1, ey,   ex+es, ey+es,  0xFFFFFFFF);
                    hoveredEntryToggleNode = node;
                }
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(ex + 1.5f, ey + 1, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                g.m_280056_(this.f_96547_, "E", 0, 0, node.entry ? 0xFF14141A : 0xFF8A8A95, false);
                g.m_280168_().m_85849_();
            }

            // Dialog preview label
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(node.x + 4, node.y + 16, 0);
            g.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            // The label is drawn at 0.75 scale, so 165 units is about 124 world px. Starting at
            // x+4, it ends just inside the 132-wide node.
            int prevMaxW = 165;
            String prev = node.silent ? "(no dialog, actions only)" : fmt(node.fullText);
            if (this.f_96547_.m_92895_(prev) > prevMaxW)
                prev = this.f_96547_.m_92834_(prev, prevMaxW - this.f_96547_.m_92895_("..")) + "..";
            g.m_280056_(this.f_96547_, prev, 0, 0, 0x9F9F9F, false);
            g.m_280168_().m_85849_();

            // Render backward-jump stubs beneath this node, one line per target
            List<StubRef> stubs = backStubs.get(node.id);
            if (stubs != null) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(node.x + 2, node.y + 30 + 2, 0);
                g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
                // Stubs to the same target share one line that lists their answer numbers, such as
                // "↩ b 1,3". Numbers of 0 or less are left out.
                Map<String, List<StubRef>> grouped = new LinkedHashMap<>();
                for (StubRef s : stubs) grouped.computeIfAbsent(s.edge().to(), k -> new ArrayList<>()).add(s);
                int sy = 0;
                for (Map.Entry<String, List<StubRef>> me : grouped.entrySet()) {
                    DialogGraphModel.DialogEdge st = me.getValue().get(0).edge();
                    StringBuilder nums = new StringBuilder();
                    for (StubRef s : me.getValue()) {
                        if (s.answerNum() <= 0) continue;
                        if (nums.length() > 0) nums.append(",");
                        nums.append(s.answerNum());
                    }
                    DialogGraphModel.DialogNode target = graph.dialogNodes.get(st.to());
                    // A target absent from dialogNodes is treated as not missing here.
                    boolean missingTarget = target != null && target.missing;
                    String label = "\u21A9 " + st.to() + (nums.length() > 0 ? " " + nums : "");
                    // Hit-box for this label (same scaled coord space used when rendering).
                    float hx = node.x + 2, hy = node.y + 30 + 2 + sy * 0.7f;
                    float hw = this.f_96547_.m_92895_(label) * 0.7f, hh = this.f_96547_.f_92715_ * 0.7f;
                    boolean stubHovered = (st == hoveredStubEdge);
                    // stubHitBoxes and stubHitEdges are parallel lists matched by index, so they
                    // must always be added to together.
                    stubHitBoxes.add(new float[]{ hx, hy, hw, hh});
                    stubHitEdges.add(st);
                    int labelColor = stubHovered ? 0xFFFFFFFF : edgeColor(st, missingTarget, false);
                    g.m_280056_(this.f_96547_, label, 0, sy, labelColor, false);
                    sy += 9;
                }
                g.m_280168_().m_85849_();
            }
        }

        // Clip lifted: everything from here draws in SCREEN space.
        g.m_280168_().m_85849_();
        g.m_280618_();

        addRenderableOnlyResetButton(g, mouseX, mouseY);

        renderDialogPreview(g);
        // Draw context menus
        renderContextMenu(g, mouseX, mouseY);

        renderEditPopup(g, mouseX, mouseY);

        renderPinnedTooltip(g);
        // Fading graph notice in the top-left corner
        if (System.currentTimeMillis() - graphNoticeTime < 2000 && !graphNotice.isEmpty())
            g.m_280488_(this.f_96547_, graphNotice, vxl + 6, vyt + 14, 0xFFD24A);
        boolean hoverAlreadyPinned = false;
        // An open edit popup counts as pinned, so the button hover panel is suppressed while it is
        // open.
        if (popupNode != null) hoverAlreadyPinned = true;
        if (hoveredButtonNode != null) {
            for (DialogGraphModel.PinnedTip pt : pinnedTips)
                if (pt.node == hoveredButtonNode && pt.index == hoveredButtonIndex) {
                    hoverAlreadyPinned = true; break;
                }
        }
        if (!hoverAlreadyPinned) for (DialogGraphModel.PinnedTip pt : pinnedTips)
            if (mouseX >= pt.x && mouseX < pt.x + pt.w && mouseY >= pt.y && mouseY < pt.y + pt.h) {
                hoverAlreadyPinned = true; break;
            }
        // Tooltip priority is the silent toggle, then the entry toggle, then a node button, then
        // the node itself. None show while a context menu is open, below the preview top, or
        // during an actual drag.
        if (hoveredSilentToggleNode != null && contextMenuNode == null && popupNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.m_237113_("No dialog : " + hoveredSilentToggleNode.silent));
            tip.add(Component.m_237113_("Runs its on open actions, then closes.").m_130938_(s -> s.m_178520_(0xFF9A9AA5)));
            tip.add(Component.m_237113_("Text and answers are kept but never shown.").m_130938_(s -> s.m_178520_(0xFF9A9AA5)));
            g.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }
        else if (hoveredEntryToggleNode != null && contextMenuNode == null && popupNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            g.m_280557_(this.f_96547_, Component.m_237113_("Entry node : " + hoveredEntryToggleNode.entry), mouseX, mouseY);
        }
        else if (!hoverAlreadyPinned && hoveredButtonNode != null && contextMenuNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            renderButtonHoverPanel(g, buildButtonTooltip(hoveredButtonNode, hoveredButtonIndex),
                    mouseX, mouseY);
        }
        else if (hovered != null && contextMenuNode == null && popupNode == null && mouseY < lastPreviewTop && (draggingNode == null || !nodeWasDragged)) {
            List<Component> tip = new ArrayList<>();
            if (!hovered.startConditionLines.isEmpty()) {
                tip.add(Component.m_237113_("Opens when :").m_130938_(s -> s.m_178520_(0xE8A33D)));
                for (String line : hovered.startConditionLines)
                    tip.add(Component.m_237113_(line).m_130938_(s -> s.m_178520_(0xC8A060)));
                // This is a spacer line separating the opening conditions from the text.
                tip.add(Component.m_237113_("                              ")
                        .m_130938_(s -> s.m_178520_(0x707080).m_178522_(true)));
            }
            boolean any = false;
            // Dialog text is wrapped to 260 px lines.
            for (FormattedCharSequence line : this.f_96547_.m_92923_(DialogScreen.legacy(fmt(hovered.fullText)), 260)) {
                tip.add(Component.m_237113_(sequenceToString(line)).m_130938_(s -> s.m_178520_(0xE0E0E0).m_131155_(true)));
                any = true;
            }
            // A node whose text produces no lines gets a placeholder so the tooltip is never
            // empty.
            if (!any) tip.add(Component.m_237113_("(empty dialog)").m_130938_(s -> s.m_178520_(0x808080)));
            g.m_280666_(this.f_96547_, tip, mouseX, mouseY);
        }
    }

    /**
     * Flattens a formatted sequence to plain text by collecting its code points. Style is
     * discarded.
     */
    private static String sequenceToString(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        // Returning true keeps the visit going through every code point.
        seq.m_13731_((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}

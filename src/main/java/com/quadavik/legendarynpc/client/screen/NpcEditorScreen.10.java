package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonArray;
import com.quadavik.legendarynpc.network.FillDialogNodePosPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

public class NpcEditorScreen extends Screen {
    // Editor identity and shared layout state.
    private final String editingId;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    private final GraphLayout graph = new GraphLayout();

    private int bodyTop;

    // Graph viewport pan and zoom.
    private float graphPanX = 0;
    private float graphPanY = 0;
    private float graphZoom = 1f;

    private String selectedDialogId = null;
    private String contextMenuNode = null;
    private String popupNode = null;

    /**
     * MAX_VALUE means no preview is drawn yet, so every mouse row counts as graph area.
     */
    private int lastPreviewTop = Integer.MAX_VALUE;   // top Y of the preview area
    private final List<int[]> previewAnswerBoxes = new ArrayList<>(); // answer rows: {top Y, answer index}
    private boolean resetHovered = false;
    private boolean resetLayoutHovered = false;
    private boolean openFileHovered = false;
    private String previewHoverOpen = null;
    private boolean previewHoverNoLink = false;
    private int previewHoverIndex = -1;

    //hover
    private String hoveredNodeId = null;
    private DialogGraphModel.DialogEdge hoveredStubEdge = null;
    /**
     * Entries are world-space {x, y, w, h} and share indices with stubHitEdges.
     */
    private final List<float[]> stubHitBoxes = new ArrayList<>(); //hit slot
    private final List<DialogGraphModel.DialogEdge> stubHitEdges = new ArrayList<>();

    //search
    private EditBox graphSearchBox = null;
    private String graphSearchQuery = "";
    private final Set<String> searchMatches = new LinkedHashSet<>(); //keeps insertion order
    private int searchCursor = -1;
    private boolean searchPrevHovered = false;
    private boolean searchNextHovered = false;

    /**
     * Stores the current auto-layout position of every node that has none yet and is not missing,
     * then sends them all in one packet. Because savedPos is filled before sending, a second call
     * sends nothing. When no node qualifies, no packet is sent.
     */
    private void persistAutoLayout() {
        List<String> ids = new ArrayList<>();
        List<Integer> xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>();
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (node.savedPos == null && !node.missing) {
                node.savedPos = new int[]{node.x, node.y};
                ids.add(node.id);
                xs.add(node.x);
                ys.add(node.y);
            }
        }
        if (ids.isEmpty()) return;
        // The three lists are parallel: index i in each describes the same node.
        ModNetwork.CHANNEL.sendToServer(new FillDialogNodePosPacket(editingId, ids, xs, ys));
    }

    private int edgeColor(DialogGraphModel.DialogEdge edge, boolean missing, boolean touchesSelected) {
        int c = edgeColorInner(edge, missing, touchesSelected);
        return c;
    }
    /**
     * Precedence runs top-down: a hovered stub edge, then a preview answer with no link, then a
     * hovered node, then a hovered preview answer, then the plain selection. Colours with alpha
     * 0x80 are the dimmed half-transparent ones. Missing edges skip the hue and use fixed reds. An
     * edge with no stored hue falls back to 0.6.
     */
    private int edgeColorInner(DialogGraphModel.DialogEdge edge, boolean missing, boolean touchesSelected) {
        float hue = graph.edgeHues.getOrDefault(edge, 0.6f);
        float sat = 0.62f, val = 0.95f;
        if (hoveredStubEdge != null) {
            if (edge == hoveredStubEdge) {
                if (missing) return 0xFFFF5555;
                return 0xFF000000 | Mth.m_14169_(hue, 0.85f, 1.0f);
            }
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (previewHoverNoLink) {
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (hoveredNodeId != null) {
            boolean touchesHovered = edge.from().equals(hoveredNodeId) || edge.to().equals(hoveredNodeId);
            if (touchesHovered) {
                if (missing) return 0xFFFF5555;
                return 0xFF000000 | Mth.m_14169_(hue, 0.80f, 1.0f);
            }
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (previewHoverOpen != null && selectedDialogId != null) {
            boolean isHovered = edge.from().equals(selectedDialogId) && edge.to().equals(previewHoverOpen);
            if (isHovered) {
                if (missing) return 0xFFFF5555;
                sat = 0.85f; val = 1.0f;
                return 0xFF000000 | Mth.m_14169_(hue, sat, val);
            }
            if (missing) return 0x80553333;
            return 0x80000000 | Mth.m_14169_(hue, 0.12f, 0.32f);
        }
        if (missing) return 0xFFDD4444;
        if (selectedDialogId != null) {
            if (!touchesSelected) return 0x80000000 | Mth.m_14169_(hue, 0.35f, 0.40f);
            sat = 0.75f; val = 1.0f;
        }
        return 0xFF000000 | Mth.m_14169_(hue, sat, val);
    }
    /**
     * This is the last pixel row inside the panel, inclusive.
     */
    private int graphViewBottom() { return panelTop + panelHeight - 1; }

    /**
     * Clears every hover field first, so a stale hover never outlives the frame that set it.
     */
    private void computeGraphHover(int mouseX, int mouseY) {
        hoveredStubEdge = null;
        previewHoverOpen = null;
        previewHoverNoLink = false;
        previewHoverIndex = -1;
        hoveredNodeId = null;
        // an open popup is modal: ignore hover behind it
        if (popupNode != null) return;
        // Screen to world space, the inverse of the pan and zoom. For example, mouseX 210,
        // panelLeft 10, panX 100 and zoom 2 give wx 100.
        float wx = (mouseX - panelLeft - graphPanX) / graphZoom;
        float wy = (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        if (mouseY < lastPreviewTop) {
            for (int i = 0; i < stubHitBoxes.size(); i++) {
                float[] b = stubHitBoxes.get(i);
                if (wx >= b[0] && wx < b[0] + b[2] && wy >= b[1] && wy < b[1] + b[3]) {
                    hoveredStubEdge = stubHitEdges.get(i);
                    return;
                }
            }
            if (popupNode == null && contextMenuNode == null) {
                hoveredNodeId = nodeAt(mouseX, mouseY);
                if (hoveredNodeId != null) return;
            }
        }
        DialogGraphModel.DialogNode sel = selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId);
        if (sel == null || mouseY < lastPreviewTop) return;
        // The preview text starts 54 pixels in from panelLeft (6 margin, 40, 8 gap).
        int contentLeft = panelLeft + 6 + 40 + 8;
        int contentRight = panelLeft + panelWidth - 6;
        if (mouseX < contentLeft || mouseX >= contentRight) return;
        for (int[] b : previewAnswerBoxes) {
            // A row's hit band runs from one pixel above its top to 9 below it, 11 pixels in all.
            if (mouseY >= b[0] - 1 && mouseY < b[0] + 10) {
                int idx = b[1];
                // A row index outside the node's answers ends the scan with nothing hovered.
                if (idx < 0 || idx >= sel.answers.size()) return;
                previewHoverIndex = idx;
                DialogGraphModel.AnswerRef a = sel.answers.get(idx);
                if (a.open() == null || a.open().isEmpty()) {
                    previewHoverNoLink = true;
                    return;
                }
                previewHoverOpen = a.open();
                // Only edges whose target sits at or above the source (eb.y <= ea.y) can become
                // the hovered stub edge. previewHoverOpen stays set even when no such edge is
                // found.
                for (DialogGraphModel.DialogEdge e : graph.dialogEdges) {
                    DialogGraphModel.DialogNode ea = graph.dialogNodes.get(e.from());
                    DialogGraphModel.DialogNode eb = graph.dialogNodes.get(e.to());
                    if (ea == null || eb == null || eb.y > ea.y) continue;
                    if (e.from().equals(selectedDialogId) && e.to().equals(previewHoverOpen)) {
                        hoveredStubEdge = e;
                        break;
                    }
                }
                return;
            }
        }
    }

    private void addRenderableOnlyResetButton(GuiGraphics g, int mouseX, int mouseY) {
        int y = bodyTop + 4;
        int x = panelLeft + 4;
        resetHovered = mouseX >= x && mouseX < x + 62 && mouseY >= y && mouseY < y + 12;
        g.m_280509_(x, y, x + 62, y + 12, resetHovered ? 0xE0404060 : 0xC0282838);
        g.m_280056_(f_96547_, "Reset view", x + 4, y + 2, resetHovered ? 0xFFFFFF : 0xB0B0B0, false);

        // The buttons are 62, 74 and 92 wide with 4-pixel gaps. Their end must stay in step with
        // the search box offset in initGraphSearchBox.
        int lx = x + 62 + 4;
        resetLayoutHovered = mouseX >= lx && mouseX < lx + 74 && mouseY >= y && mouseY < y + 12;
        g.m_280509_(lx, y, lx + 74, y + 12, resetLayoutHovered ? 0xE0404060 : 0xC0282838);
        g.m_280056_(f_96547_, "Reset layout", lx + 4, y + 2, resetLayoutHovered ? 0xFFFFFF : 0xB0B0B0, false);

        int fx = lx + 74 + 4;
        openFileHovered = mouseX >= fx && mouseX < fx + 92 && mouseY >= y && mouseY < y + 12;
        g.m_280509_(fx, y, fx + 92, y + 12, openFileHovered ? 0xE0404060 : 0xC0282838);
        g.m_280056_(f_96547_, "Open dialog file", fx + 4, y + 2, openFileHovered ? 0xFFFFFF : 0xB0B0B0, false);

        searchPrevHovered = false;
        searchNextHovered = false;
        // The arrows and counter are placed from the box, so nothing more is drawn without one.
        if (graphSearchBox == null || !graphSearchBox.f_93624_) return;
        boolean any = !searchMatches.isEmpty();
        for (int i = 0; i < 2; i++) { // previous / next match arrows
            int[] ab = searchArrowBounds(i);
            boolean hover = any && mouseX >= ab[0] && mouseX < ab[0] + ab[2] && mouseY >= ab[1] && mouseY < ab[1] + ab[3];
            if (i == 0) searchPrevHovered = hover; else searchNextHovered = hover;
            g.m_280509_(ab[0], ab[1], ab[0] + ab[2], ab[1] + ab[3], hover ? 0xE0404060 : 0xC0282838);
            String glyph = i == 0 ? "<" : ">";
            int col = !any ? 0x606068 : hover ? 0xFFFFFF : 0xB0B0B0;
            g.m_280056_(f_96547_, glyph, ab[0] + (ab[2] - f_96547_.m_92895_(glyph)) / 2, ab[1] + 2, col, false);
        }
        if (!graphSearchQuery.trim().isEmpty()) {
            int total = searchMatches.size();
            // Before any cycling the cursor is -1 and only the total is shown, for example "7
            // matches". After cycling it reads "3/7 matches".
            String count = !any ? "no match" : (searchCursor < 0 ? "" : (searchCursor + 1) + "/") + total + (total == 1 ? " match" : " matches");
            int[] last = searchArrowBounds(1);
            g.m_280056_(f_96547_, count, last[0] + last[2] + 6, y + 2, any ? 0x5AC8FF : 0xDD5555, false);
        }
    }

    private int[] searchArrowBounds(int index) {
        // The arrows step 14 pixels apart, 12 wide with a 2-pixel gap. This needs a non-null
        // graphSearchBox.
        int x = graphSearchBox.m_252754_() + graphSearchBox.m_5711_() + 4 + index * 14;
        return new int[]{x, bodyTop + 4, 12, 12};
    }

    private void initGraphSearchBox() {
        graphSearchBox = null;
        // The header buttons end at panelLeft + 240, and the box starts at +244. For example,
        // panelWidth 400 leaves 66 and a box 66 wide, while 500 leaves 166, capped at 120. Below
        // 60 there is no box at all.
        int available = panelWidth - 244 - 90; // room after the header buttons, minus the match counter
        if (available < 60) return;
        int w = Math.min(120, available);
        EditBox box = new EditBox(f_96547_, panelLeft + 244, bodyTop + 4, w, 12, Component.m_237119_());
        box.m_94199_(64);
        box.m_257771_(Component.m_237113_("Search..."));
        box.m_94151_(this::updateSearchMatches);
        // Reapplies the stored query so the text survives a rebuild of the box.
        box.m_94144_(graphSearchQuery);
        graphSearchBox = m_142416_(box);
    }

    private void updateSearchMatches(String query) {
        graphSearchQuery = query == null ? "" : query;
        searchMatches.clear();
        // Any edit drops the focused match, so the next forward step lands on the first match
        // again.
        searchCursor = -1;
        // Matching is a case-insensitive substring test. Every haystack is lowercased with the
        // same ROOT locale.
        String q = graphSearchQuery.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return;
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            // The matches keep the map's iteration order, which is the order the arrows step
            // through.
            if (nodeMatches(node, q)) searchMatches.add(node.id);
        }
    }

    private static boolean hasText(String haystack, String needle) {
        // A null field never matches. The needle must already be lowercased.
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private boolean nodeMatches(DialogGraphModel.DialogNode node, String q) {
        if (hasText(node.id, q) || hasText(node.fullText, q)) return true;
        for (DialogGraphModel.AnswerRef answer : node.answers) {
            if (hasText(answer.text(), q) || hasText(answer.open(), q)) return true;
        }
        for (String marker : node.answerMarkers) if (hasText(marker, q)) return true;
        for (DialogGraphModel.ActionRef ref : node.actionRefs) if (hasText(ref.line(), q)) return true;
        for (DialogGraphModel.ConditionRef ref : node.conditionRefs) if (hasText(ref.line(), q)) return true;
        for (String line : node.startConditionLines) if (hasText(line, q)) return true;
        for (DialogSummary.FlagRef ref : node.flagRefs) {
            if (hasText(ref.name(), q) || hasText(ref.value(), q) || hasText(ref.description(), q)) return true;
        }
        // raw JSON data too
        if (hasText(node.onOpenActions.toString(), q)) return true;
        if (hasText(node.entryConditions.toString(), q)) return true;
        for (JsonArray arr : node.answerActions) if (hasText(arr.toString(), q)) return true;
        for (JsonArray arr : node.answerConditions) if (hasText(arr.toString(), q)) return true;
        return false;
    }

    private void focusSearchMatch(int direction) {// cycles through the matches
        if (searchMatches.isEmpty()) return;
        List<String> ids = new ArrayList<>(searchMatches);
        // floorMod wraps both ways: cursor 4 of 5 plus one gives 0.
        searchCursor = Math.floorMod(searchCursor + direction, ids.size());
        // If the id is no longer in the map, centerOnNode gets null and does nothing.
        centerOnNode(graph.dialogNodes.get(ids.get(searchCursor)));//it takes you on the result
    }

    /**
     * Returns false when there is no box or its f_93624_ flag is off.
     */
    private boolean overGraphSearchBox(double mouseX, double mouseY) {
        return graphSearchBox != null && graphSearchBox.f_93624_
                && mouseX >= graphSearchBox.m_252754_() && mouseX < graphSearchBox.m_252754_() + graphSearchBox.m_5711_()
                && mouseY >= graphSearchBox.m_252907_() && mouseY < graphSearchBox.m_252907_() + graphSearchBox.m_93694_();
    }


    private void resetGraphView() {
        if (graph.dialogNodes.isEmpty()) { graphZoom = 1f; graphPanX = 0; graphPanY = 0; return; }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (DialogGraphModel.DialogNode n : graph.dialogNodes.values()) {
            // Each node's box is padded from x - 16 to x + 132 and from y to y + 54.
            minX = Math.min(minX, n.x - 16);
            minY = Math.min(minY, n.y);
            maxX = Math.max(maxX, n.x + 132);
            maxY = Math.max(maxY, n.y + 30 + 24);
        }
        float viewW = panelWidth - 16;
        float viewH = (graphViewBottom() - (bodyTop + 2)) - 16;
        // The floor of 1 keeps the division finite when all nodes share a coordinate.
        float bboxW = Math.max(1, maxX - minX);
        float bboxH = Math.max(1, maxY - minY);
        // The fit is clamped to 0.4 to 2.0. For example, a 600-wide box in a 300-wide view gives
        // 0.5.
        graphZoom = Math.max(0.4f, Math.min(2.0f, Math.min(viewW / bboxW, viewH / bboxH)));
        // Places the bounding box centre at the viewport centre at the new zoom.
        graphPanX = panelWidth / 2f - (minX + bboxW / 2f) * graphZoom;
        graphPanY = (graphViewBottom() - (bodyTop + 2)) / 2f - (minY + bboxH / 2f) * graphZoom;
    }

    private void centerOnSelected() {
        centerOnNode(selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId));
    }

    private void centerOnNode(DialogGraphModel.DialogNode node) {
        if (node == null) return;
        float viewW = panelWidth;
        float viewH = graphViewBottom() - (bodyTop + 2);
        // The node's centre is taken as (x + 66, y + 15). The zoom is left unchanged.
        graphPanX = viewW / 2f - (node.x + 66f) * graphZoom;
        graphPanY = viewH / 2f - (node.y + 15f) * graphZoom;
    }
    /**
     * Index 2 lists conditions, 1 lists actions, and any other index lists flags. Answers are
     * numbered from 1, so a ref whose answer() is outside 1..answers.size() counts in the header
     * total but is listed under no answer.
     */
    private List<Component> buildButtonTooltip(DialogGraphModel.DialogNode bn, int hoveredButtonIndex) {
        List<Component> tip = new ArrayList<>();
        if (hoveredButtonIndex == 2) { //CONDITION
            if (bn.conditionRefs.isEmpty()) { tip.add(Component.m_237113_("No conditions").m_130938_(st -> st.m_178520_(0x808080))); return tip; }
            tip.add(Component.m_237113_("CONDITIONS : " + bn.conditionRefs.size()).m_130938_(st -> st.m_178520_(0xE8A33D)));
            if (!bn.conditionRefs.isEmpty()) {
                tip.add(Component.m_237113_("                              ").m_130938_(st -> st.m_178520_(0xE8A33D).m_178522_(true)));
                for (int ai = 1; ai <= bn.answers.size(); ai++) {
                    List<DialogGraphModel.ConditionRef> refs = new ArrayList<>();
                    for (DialogGraphModel.ConditionRef ref : bn.conditionRefs) if (ref.answer() == ai) refs.add(ref);
                    int count = refs.size();
                    tip.add(Component.m_237113_("Answer " + ai + " : ").m_130938_(st -> st.m_178520_(0xF0CE86))
                    .m_7220_(Component.m_237113_(count + (count == 1 ? " condition" : " conditions")).m_130938_(st -> st.m_178520_(0xF0CE86).m_131136_(true))));
                    for (DialogGraphModel.ConditionRef ref : refs) tip.add(Component.m_237113_(ref.line()).m_130938_(st -> st.m_178520_(0xC8A060)));
                }
            }
        } else if (hoveredButtonIndex == 1) { //ACTION
            if (bn.actionRefs.isEmpty()) { tip.add(Component.m_237113_("No actions").m_130938_(st -> st.m_178520_(0x808080))); return tip; }
            tip.add(Component.m_237113_("ACTIONS : " + bn.actionRefs.size()).m_130938_(st -> st.m_178520_(0x44AA44)));
            if (!bn.actionRefs.isEmpty()) {
                tip.add(Component.m_237113_("                              ").m_130938_(st -> st.m_178520_(0x44AA44).m_178522_(true)));
                for (int ai = 1; ai <= bn.answers.size(); ai++) {
                    List<DialogGraphModel.ActionRef> refs = new ArrayList<>();
                    for (DialogGraphModel.ActionRef ref : bn.actionRefs) if (ref.answer() == ai) refs.add(ref);
                    int count = refs.size();
                    tip.add(Component.m_237113_("* Answer " + ai + " : ").m_130938_(st -> st.m_178520_(0xA3E250))
                    .m_7220_(Component.m_237113_(count + (count == 1 ? " action" : " actions")).m_130938_(st -> st.m_178520_(0xA3E250).m_131136_(true))));
                    for (DialogGraphModel.ActionRef ref : refs) tip.add(Component.m_237113_("- " + ref.line()).m_130938_(st -> st.m_178520_(0x287B41).m_131155_(true)));
                }
            }
        } else { //FLAG
            if (bn.flagRefs.isEmpty()) { tip.add(Component.m_237113_("No flags").m_130938_(st -> st.m_178520_(0x808080))); return tip; }
            tip.add(Component.m_237113_("FLAGS : " + bn.flagRefs.size()).m_130938_(st -> st.m_178520_(0xCC4444)));
            if (!bn.flagRefs.isEmpty()) {
                tip.add(Component.m_237113_("                              ").m_130938_(st -> st.m_178520_(0xCC4444).m_178522_(true)));
                for (int ai = 1; ai <= bn.answers.size(); ai++) {
                    List<DialogSummary.FlagRef> refs = new ArrayList<>();
                    for (DialogSummary.FlagRef ref : bn.flagRefs) if (ref.answer() == ai) refs.add(ref);
                    int count = refs.size();
                    tip.add(Component.m_237113_("* Answer " + ai + " : ").m_130938_(st -> st.m_178520_(0xF8C954))
                    .m_7220_(Component.m_237113_(count + (count > 1 ? " flags" : " flag")).m_130938_(st -> st.m_178520_(0xF8C954).m_131136_(true))));
                    for (DialogSummary.FlagRef ref : refs) {
                        MutableComponent line = Component.m_237113_("- ").m_130938_(st -> st.m_178520_(0xF8C954))
                        .m_7220_(Component.m_237113_(ref.name()).m_130938_(st -> st.m_178520_(0xF29E58)))
                        .m_7220_(Component.m_237113_(" " + ref.value()).m_130938_(st -> st.m_178520_(0xF8C954)));
                        if (ref.playerScope()) line.m_7220_(Component.m_237113_(" (player)").m_130938_(st -> st.m_178520_(0x6FBFE0)));
                        tip.add(line);
                        // description() must be non-null here.
                        if (!ref.description().isEmpty()) tip.add(Component.m_237113_(ref.description()).m_130938_(st -> st.m_178520_(0xCA7E44).m_131155_(true)));
                    }
                }
            }
        }
        return tip;
    }
}

package com.quadavik.legendarynpc.client.screen;

import com.google.gson.JsonArray;
import com.quadavik.legendarynpc.client.PortraitCache;
import com.quadavik.legendarynpc.network.AddDialogScreenPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.PasteDialogScreenPacket;
import com.quadavik.legendarynpc.network.RemoveDialogScreenPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class NpcEditorScreen extends Screen {

    // Graph layout + interaction.
    private final GraphLayout graph = new GraphLayout();

    private int panelWidth;
    private int panelHeight;

    private final int entityId;        // Used to send packets that scope changes to this NPC.
    private final String editingId;    // NPC id; also the portrait key.

    // Panel and body layout.
    private int panelLeft;
    private int panelTop;
    private int bodyTop;

    // Current editor text values by key.
    private final Map<String, String> textState = new LinkedHashMap<>();

    // Graph viewport pan/zoom, edit popup, and dialog-preview state.
    private float graphPanX = 0, graphPanY = 0;
    private float graphZoom = 1.0f;
    private String selectedDialogId = null;   // Dialog currently displayed in the preview pane.
    private String contextMenuNode = null;    // Dialog the context menu is open for.
    private int contextMenuX, contextMenuY;
    private String graphNotice = "";         // Notice text for the graph.
    private long graphNoticeTime = 0;
    private static final String[] CONTEXT_OPTIONS = {"Edit dialog", "Copy dialog", "Delete dialog"};
    private static final String[] CONTEXT_OPTIONS_CONFIRM = {"Edit dialog", "Copy dialog", "Confirm delete?"};
    // Context menu options for empty graph space.
    private static final String[] CONTEXT_OPTIONS_EMPTY = {"Add new dialog"};
    private static final String[] CONTEXT_OPTIONS_EMPTY_PASTE = {"Add new dialog", "Paste dialog"};
    /**
     * Static, so it outlives this screen instance.
     */
    private static String copiedDialogId = null;  // The copy buffer (right-click → "Copy dialog"); shared across editor screens
    private static boolean pendingRestoreView = false;
    private static float restorePanX = 0, restorePanY = 0, restoreZoom = 1.0f;
    private static String pendingSelectId = null;
    private boolean contextMenuEmpty = false;     // Menu opened on empty graph space
    private boolean contextMenuConfirmDelete = false;
    private long contextMenuConfirmTime = 0;

    private float contextWorldX, contextWorldY;   // world position where the menu was opened

    // Edit popup.
    private static String pendingPopupId = null;
    private String popupNode = null;
    private MultiLineEditBox popupTextBox;
    private int popupExpandedRow = -1;
    private int popupDropdownAction = -1;         // ACTION row whose option list is open, or -1
    private final List<JsonArray> popupActions = new ArrayList<>();
    private final List<String> popupMarkers = new ArrayList<>();
    private final List<JsonArray> popupConditions = new ArrayList<>();
    private final List<JsonArray> popupElse    = new ArrayList<>();
    private JsonArray popupEntryConditions = new JsonArray();
    private JsonArray popupOnOpenActions = new JsonArray();
    private float popupScrollTarget = 0f;
    private float popupScrollSmooth = 0f;
    private final List<String> popupTexts = new ArrayList<>();

    // Last-drawn preview bubble top and the clickable answer-number rows inside it.
    private int lastPreviewTop = Integer.MAX_VALUE;
    private final List<int[]> previewAnswerBoxes = new ArrayList<>();
    private int previewHoverIndex = -1;

    // Pinned button tooltips, rendered through the graph transform so they
    // pan and zoom with the view instead of staying screen fixed.
    private final List<DialogGraphModel.PinnedTip> pinnedTips = new ArrayList<>();

    private void renderDialogPreview(GuiGraphics g) {
        int screenBottom = panelTop + panelHeight - 1;
        int screenTop = bodyTop + 30;
        final int pad = 10, portrait = 50, gap = 8, line = 11;
        final int bubbleW = 360;
        int bx = f_96543_ / 2 - bubbleW / 2;
        int bright = bx + bubbleW;

        previewAnswerBoxes.clear();
        DialogGraphModel.DialogNode n = selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId);
        if (n == null) {
            lastPreviewTop = screenBottom - 24; // Remember the strip top.
            g.m_280509_(panelLeft, lastPreviewTop, panelLeft + panelWidth, screenBottom, 0x80000000);
            g.m_280488_(this.f_96547_, "Click a dialog node to preview it", panelLeft + 8, lastPreviewTop + 8, 0x808080);
            return;
        }

        int textX = bx + pad + portrait + gap, wrap = bubbleW - pad * 2 - portrait - gap;
        List<FormattedCharSequence> bodyLines = f_96547_.m_92923_(DialogScreen.legacy(fmt(n.fullText)), wrap);
        List<List<FormattedCharSequence>> ansLines = new ArrayList<>();
        List<Integer> ansIndent = new ArrayList<>();
        int ansRows = 0;
        for (int i = 0; i < n.answers.size(); i++) {
            String num = "➡ " + (i + 1) + ". ";
            int indent = f_96547_.m_92895_(num);
            // Math.max keeps the wrap width at 8 or more when the number prefix is very wide.
            List<FormattedCharSequence> al = f_96547_.m_92923_(DialogScreen.legacy(fmt(n.answers.get(i).text())), Math.max(8, wrap - indent));
            ansLines.add(al); ansIndent.add(indent); ansRows += al.size();
        }

        // Height is the name row (line+2) plus body lines, a 4 px gap and answer rows. For
        // example, 3 body lines and 2 answer rows give 13+33+4+22 = 72, so boxH is 72 rather than
        // the 50 px portrait.
        int textH = line + 2 + bodyLines.size() * line + 4 + ansRows * line;
        int boxH = Math.max(portrait, textH);
        // The bubble grows upward but never above screenTop. Text that still does not fit is cut
        // by the y + line checks below.
        int top = Math.max(screenTop, screenBottom - boxH - pad * 2);
        lastPreviewTop = top;
        g.m_280509_(bx, top, bright, screenBottom, 0xF0000000);

        ResourceLocation tex = PortraitCache.get(editingId);
        RenderSystem.enableBlend();
        g.m_280411_(tex, bx + pad, top + pad, portrait, portrait, 0, 0, 50, 50, 50, 50);
        RenderSystem.disableBlend();

        int y = top + pad;
        String npcName = textState.getOrDefault("name", editingId);
        g.m_280614_(f_96547_, Component.m_237113_("▶ " + npcName), textX, y, 0xFFFFFFFF, false);
        y += line + 2;

        for (FormattedCharSequence b : bodyLines) {
            if (y + line > screenBottom - 2) break;
            g.m_280649_(f_96547_, b, textX, y, 0xFFE0E0E0, false);
            y += line;
        }

        y += 4;
        for (int i = 0; i < n.answers.size(); i++) {
            if (y + line > screenBottom - 2) break;
            boolean hover = i == previewHoverIndex;
            int color = hover ? 0xFFFFD24A : 0xFF55D6A0;
            String num = (hover ? "➡ " : "  ") + (i + 1) + ". ";
            g.m_280056_(f_96547_, num, textX, y, color, false);
            // Registered before the wrapped lines are drawn, so the box records the numbered row's
            // y. Answers cut off by the bottom break get no box and cannot be clicked.
            previewAnswerBoxes.add(new int[]{y, i});  // Register clickable click bounds for this answer.
            List<FormattedCharSequence> al = ansLines.get(i);
            int indent = ansIndent.get(i);
            for (FormattedCharSequence seq : al) {
                if (y + line > screenBottom - 2) break;
                g.m_280649_(f_96547_, seq, textX + indent, y, color, false);
                y += line;
            }
        }
    }

    private void clickPreviewAnswer(double mouseX, double mouseY) {
        DialogGraphModel.DialogNode n = selectedDialogId == null ? null : graph.dialogNodes.get(selectedDialogId);
        if (n == null) return;

        // Use the same bubble bounds and layout that renderDialogPreview draws.
        final int bubbleW = 360;
        // Must match renderDialogPreview: text starts 68 px into the bubble (pad 10 + portrait 50
        // + gap 8), and the right limit stops 10 px short of the bubble's edge. If those constants
        // change in one place only, clicks miss the answers.
        int textX = f_96543_ / 2 - bubbleW / 2 + 10 + 50 + 8;
        int bright = f_96543_ / 2 + bubbleW / 2 - 10;
        if (mouseX < textX || mouseX >= bright) return;

        for (int[] b : previewAnswerBoxes) {
            // The hit band is 11 px, from b[0]-1 up to b[0]+10, which is one line. Only each
            // answer's first (numbered) row is registered, so its wrapped continuation rows are
            // not clickable.
            if (mouseY >= b[0] - 1 && mouseY < b[0] + 10) {  // Align hit bounds to the drawn answer lines.
                DialogGraphModel.AnswerRef ans = n.answers.get(b[1]);
                if (ans.open() != null && !ans.open().isEmpty() && graph.dialogNodes.containsKey(ans.open())) {
                    selectedDialogId = ans.open();  // Follow the link in the preview pane.
                    centerOnSelected();
                }
                return;
            }
        }
    }

    private void renderButtonHoverPanel(GuiGraphics g, List<Component> lines, int mx, int my) {
        final int LINE = 10, PAD = 5;
        int w = 0; for (Component c : lines) w = Math.max(w, f_96547_.m_92852_(c));
        Component more = Component.m_237113_("...Left-Click for more").m_130938_(s -> s.m_178520_(0x9090A0).m_131155_(true));
        // Width always includes the "more" line, even when nothing is cut, and is capped at
        // panelWidth - 16.
        w = Math.min(Math.max(w, f_96547_.m_92852_(more)) + PAD * 2, panelWidth - 16);
        int maxH = f_96544_ - 20;
        int trueH = lines.size() * LINE;
        boolean cut = trueH + PAD * 2 > maxH;
        // When cut, one row is reserved for the "more" line. For example, maxH 200 shows (190/10)
        // - 1 = 18 lines, and h = 19*10 + 10 = 200.
        int show = cut ? (maxH - PAD * 2) / LINE - 1 : lines.size();
        int h = (cut ? (show + 1) * LINE : trueH) + PAD * 2;
        // Offset 10 px right and 6 px up from the cursor, then clamped to keep a 4 px margin.
        int x = Math.max(4, Math.min(mx + 10, f_96543_ - w - 4));
        int y = Math.max(4, Math.min(my - 6, f_96544_ - h - 4));
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF5A5A80);
        g.m_280509_(x, y, x + w, y + h, 0xF8100818);
        int ty = y + PAD;
        for (int i = 0; i < show && i < lines.size(); i++) { g.m_280430_(f_96547_, lines.get(i), x + PAD, ty, 0xFFFFFF); ty += LINE; }
        if (cut) g.m_280430_(f_96547_, more, x + PAD, ty, 0xFFFFFF);
    }

    private void renderPinnedTooltip(GuiGraphics g) {
        final int LINE = 10, PAD = 5;
        float z = graphZoom;
        for (DialogGraphModel.PinnedTip tip : pinnedTips) {
            List<Component> lines = buildButtonTooltip(tip.node, tip.index);
            int w = 0;
            for (Component c : lines) w = Math.max(w, f_96547_.m_92852_(c));
            // Base sizes are divided by zoom so that, once scaled by z, the board stays within the
            // same screen limits as the hover panel. At z = 2 with a 400 px panel, base width caps
            // at 192 and draws as 384.
            int base = Math.min(w + PAD * 2, Math.round((panelWidth - 16) / z));
            int trueH = lines.size() * LINE;
            int baseH = Math.min(trueH + PAD * 2, Math.round((f_96544_ - 20) / z)); // board height
            // Screen-space bounds are recomputed every frame from the tip's world position.
            // placeWithoutOverlap and the culling below read these fields.
            tip.x = Math.round(panelLeft + graphPanX + tip.worldX * z);
            tip.y = Math.round(bodyTop + 2 + graphPanY + tip.worldY * z);
            tip.w = Math.round(base * z);
            tip.h = Math.round(baseH * z);
            // Off-screen tips still get fresh bounds but are not drawn, and their scroll is not
            // clamped this frame.
            if (tip.x + tip.w < 0 || tip.x > f_96543_ || tip.y + tip.h < 0 || tip.y > f_96544_) continue;

            // The board stays a fixed height and long content scrolls inside it.
            int visH = baseH - PAD * 2;
            int maxScroll = Math.max(0, trueH - visH);
            // Re-clamped every frame so the offset stays valid if the tooltip content shrinks.
            tip.scroll = Math.max(0, Math.min(tip.scroll, maxScroll));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(tip.x, tip.y, 0);
            g.m_280168_().m_85841_(z, z, 1f);
            g.m_280509_(-1, -1, base + 1, baseH + 1, 0xFF5A5A80);
            g.m_280509_(0, 0, base, baseH, 0xF8100818);
            // The clip rectangle is converted to screen pixels with the same zoom, so it matches
            // the scaled board's inner area (1 px in sideways, PAD in vertically).
            int ux1 = tip.x + Math.round(1 * z), uy1 = tip.y + Math.round(PAD * z);
            int ux2 = tip.x + Math.round((base - 1) * z), uy2 = tip.y + Math.round((baseH - PAD) * z);
            g.m_280588_(ux1, uy1, ux2, uy2);
            int ty = PAD - tip.scroll;
            for (Component c : lines) { g.m_280430_(f_96547_, c, PAD, ty, 0xFFFFFF); ty += LINE; }
            g.m_280618_();
            if (maxScroll > 0) {
                // The thumb is proportional with an 8 px minimum. For visH 100 and trueH 400, barH
                // is 25; at scroll 150 of max 300, barY = 5 + 75*150/300 = 42. maxScroll > 0 rules
                // out division by zero.
                int barH = Math.max(8, visH * visH / trueH);
                int barY = PAD + (visH - barH) * tip.scroll / maxScroll;
                g.m_280509_(base - 3, barY, base - 1, barY + barH, 0xFF8888AA);
            }
            g.m_280168_().m_85849_();
        }
    }

    private void measurePinnedTip(DialogGraphModel.PinnedTip tip) {
        final int LINE = 10, PAD = 5;
        List<Component> lines = buildButtonTooltip(tip.node, tip.index);
        int w = 0;
        for (Component c : lines) w = Math.max(w, f_96547_.m_92852_(c));
        tip.w = Math.min(w + PAD * 2, panelWidth - 16);
        // Measured unscaled with the same caps as the hover panel, so a newly pinned tip has a
        // size before it is first drawn.
        tip.h = Math.min(lines.size() * LINE + PAD * 2, f_96544_ - 20);
    }

    private void placeWithoutOverlap(DialogGraphModel.PinnedTip tip) {
        // Shift the tip until it no longer overlaps another pinned tip.
        measurePinnedTip(tip);
        // Bounded to 40 moves, so crowded tips may end up overlapping rather than looping forever.
        for (int iter = 0; iter < 40; iter++) {
            DialogGraphModel.PinnedTip hit = null;
            for (DialogGraphModel.PinnedTip o : pinnedTips) {
                if (o == tip) continue;
                if (tip.x < o.x + o.w && tip.x + tip.w > o.x && tip.y < o.y + o.h && tip.y + tip.h > o.y) {
                    hit = o; break;
                }
            }
            if (hit == null) return;
            // Step to the right of the hit tip with a 6 px gap, wrap to a new row at x = 4 when
            // past the right edge, and give up at the top when past the bottom.
            tip.x = hit.x + hit.w + 6;
            if (tip.x + tip.w > f_96543_ - 4) { tip.x = 4; tip.y = hit.y + hit.h + 6; }
            if (tip.y + tip.h > f_96544_ - 4) { tip.y = 4; return; }
        }
    }

    private Object[] buttonAt(double mx, double my) {
        // Inverse of the transform used for pinned tips: screen = panelLeft + pan + world*zoom,
        // with a 2 px offset below bodyTop.
        float wx = (float) (mx - panelLeft - graphPanX) / graphZoom, wy = (float) (my - bodyTop - 2.0 - graphPanY) / graphZoom;
        for (DialogGraphModel.DialogNode n : graph.dialogNodes.values()) {
            // Three 9x9 buttons sit left of the node (x from n.x-12 to n.x-4) at a 10 px pitch.
            // The first match in map order wins, and the result is {node, index}.
            int bx = n.x - 12;
            if (wx < bx || wx >= bx + 9) continue;
            for (int b = 0; b < 3; b++) {
                int by = n.y + 1 + b * 10;
                if (wy >= by && wy < by + 9) return new Object[]{n, b};
            }
        }
        return null;
    }

    private String[] contextOptions() {
        if (contextMenuEmpty) {
            // Paste is offered only while the buffered dialog still exists in this graph.
            boolean canPaste = copiedDialogId != null && graph.dialogNodes.containsKey(copiedDialogId);
            return canPaste ? CONTEXT_OPTIONS_EMPTY_PASTE : CONTEXT_OPTIONS_EMPTY;
        }
        return contextMenuConfirmDelete ? CONTEXT_OPTIONS_CONFIRM : CONTEXT_OPTIONS;
    }

    private void renderContextMenu(GuiGraphics g, int mouseX, int mouseY) {
        if (contextMenuNode == null) return;
        final int W = 110, ROW = 13;
        String[] opt = contextOptions();
        int h = opt.length * ROW + 4;
        g.m_280509_(contextMenuX, contextMenuY, contextMenuX + W, contextMenuY + h, 0xF0181828);
        // Outline.
        g.m_280509_(contextMenuX, contextMenuY, contextMenuX + W, contextMenuY + 1, 0xFF555577);
        g.m_280509_(contextMenuX, contextMenuY + h - 1, contextMenuX + W, contextMenuY + h, 0xFF555577);
        g.m_280509_(contextMenuX, contextMenuY, contextMenuX + 1, contextMenuY + h, 0xFF555577);
        g.m_280509_(contextMenuX + W - 1, contextMenuY, contextMenuX + W, contextMenuY + h, 0xFF555577);
        for (int i = 0; i < opt.length; i++) {
            int oy = contextMenuY + 2 + i * ROW;
            boolean hover = mouseX >= contextMenuX && mouseX < contextMenuX + W && mouseY >= oy && mouseY < oy + ROW;
            if (hover) g.m_280509_(contextMenuX + 1, oy, contextMenuX + W - 1, oy + ROW, 0xFF33334F);
            boolean danger = !contextMenuEmpty && i == 2 && contextMenuConfirmDelete;
            // The delete row stays grey for 2000 ms after the first click, then turns red when
            // armed.
            boolean armed = danger && (System.currentTimeMillis() - contextMenuConfirmTime >= 2000);
            int color = danger ? (armed ? (hover ? 0xFF6666 : 0xE05555) : 0x707070) : (hover ? 0xFFFFFF : 0xC0C0C0);
            g.m_280056_(this.f_96547_, opt[i], contextMenuX + 5, oy + 3, color, false);
        }
    }

    private int contextOptionAt(double mouseX, double mouseY) {
        if (contextMenuNode == null) return -1;
        final int W = 110, ROW = 13;
        int h = contextOptions().length * ROW + 4;
        if (mouseX < contextMenuX || mouseX >= contextMenuX + W || mouseY < contextMenuY || mouseY >= contextMenuY + h) return -1;
        int idx = (int) ((mouseY - contextMenuY - 2) / ROW);
        return (idx >= 0 && idx < contextOptions().length) ? idx : -1;
    }

    private void keepGraphView() {
        // Static fields, so the view can be handed to a later editor instance.
        restorePanX = graphPanX; restorePanY = graphPanY; restoreZoom = graphZoom;
        pendingRestoreView = true;
    }

    private String predictCopyId(String source) {
        // First free id in the current graph: "intro" gives "intro1", then "intro2" and so on.
        String id = source + "1";
        for (int n = 2; graph.dialogNodes.containsKey(id); n++) id = source + n;
        return id;
    }

    private void handleContextOption(int option) {
        String node = contextMenuNode; // captured before the menu state is cleared
        boolean empty = contextMenuEmpty;
        // "Copy dialog": remember the node in the copy buffer and close the menu.
        if (!empty && option == 1) {
            copiedDialogId = node;
            contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
            return;
        }
        // "Paste dialog": ask the server to copy the buffered dialog to where the menu was opened.
        if (empty && option == 1) {
            String source = copiedDialogId;
            contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
            // The source is rechecked because the buffered dialog may have been deleted since it
            // was copied.
            if (source != null && graph.dialogNodes.containsKey(source)) {
                keepGraphView();
                pendingSelectId = predictCopyId(source);
                ModNetwork.CHANNEL.sendToServer(new PasteDialogScreenPacket(entityId, editingId, source,
                        Math.round(contextWorldX), Math.round(contextWorldY)));
            }
            return;
        }
        // Delete needs a second click after a short delay; missing nodes can be confirmed at once.
        if (!empty && option == 2) {
            if (!contextMenuConfirmDelete) {
                contextMenuConfirmDelete = true;
                DialogGraphModel.DialogNode delTarget = graph.dialogNodes.get(node);
                // A missing node starts at time 0, so the 2000 ms wait has already passed and the
                // next click deletes.
                contextMenuConfirmTime = (delTarget != null && delTarget.missing) ? 0 : System.currentTimeMillis();
                return;
            }
            // An early second click is ignored and the menu stays in confirm state.
            if (System.currentTimeMillis() - contextMenuConfirmTime < 2000) return;
            contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
            keepGraphView();
            ModNetwork.CHANNEL.sendToServer(new RemoveDialogScreenPacket(entityId, editingId, node));
            return;
        }
        // What remains is option 0: "Edit dialog" on a node menu or "Add new dialog" on empty
        // space. The indices here must follow the order of the CONTEXT_OPTIONS arrays.
        contextMenuNode = null; contextMenuEmpty = false; contextMenuConfirmDelete = false;
        // The new dialog's popup is opened later through pendingPopupId.
        if (empty) {
            String base = "new_dialog";
            String id = base;
            // Yields new_dialog, then new_dialog_2, new_dialog_3 and so on. There is never a _1.
            for (int n = 2; graph.dialogNodes.containsKey(id); n++) id = base + "_" + n;
            pendingPopupId = id;
            ModNetwork.CHANNEL.sendToServer(new AddDialogScreenPacket(entityId, editingId, id,
                    Math.round(contextWorldX), Math.round(contextWorldY)));
            return;
        }
        // A missing node is created through the same add, at its current position.
        DialogGraphModel.DialogNode target = graph.dialogNodes.get(node);
        if (target != null && target.missing) {
            pendingPopupId = node;
            ModNetwork.CHANNEL.sendToServer(new AddDialogScreenPacket(entityId, editingId, node, target.x, target.y));
            return;
        }
        selectedDialogId = node;
        openEditDialogPopup(node);
    }

    // ---- Edit dialog popup ----

    private int popupLeft() {
        // The 330 px wide popup is centred in the panel.
        return panelLeft + (panelWidth - 330) / 2;
    }

    private int popupTop() {
        return bodyTop + 12;
    }

    private int popupHeight() {
        // With no popup texts, popupNode must still exist in the graph, since its answer count is
        // read directly.
        int n = popupNode == null ? 0 : (popupTexts.isEmpty() ? graph.dialogNodes.get(popupNode).answers.size() : popupTexts.size());
        int extraRow = popupExpandedRow >= 0 ? popupExpandedExtraRows() * 22 : 0;
        // Fixed 102 px top plus 58 px bottom, with 22 px per answer, extra or section row. Three
        // plain answers give 226. The result is capped to fit the panel with 8 px to spare.
        int h = 102 + n * 22 + extraRow + entrySectionRows() * 22 + onOpenSectionRows() * 22 + 58;
        return Math.min(h, panelTop + panelHeight - popupTop() - 8);
    }

    private void openEditDialogPopup(String nodeId) {
        DialogGraphModel.DialogNode node = graph.dialogNodes.get(nodeId);
        // Missing or unknown nodes are refused with a graph notice instead of opening.
        if (node == null || node.missing) {
            graphNotice = "Cannot edit '" + nodeId + "': screen does not exist";
            graphNoticeTime = System.currentTimeMillis();
            return;
        }
        // The previous popup is closed and scroll reset before any popup state is refilled.
        closeEditPopup();
        popupScrollTarget = 0f; popupScrollSmooth = 0f;
        popupActions.clear();
        // Deep copies, so editing in the popup leaves the node's arrays untouched. Each list is
        // padded to the answer count so every answer index has an entry.
        for (JsonArray a : node.answerActions) popupActions.add(a.deepCopy());
        while (popupActions.size() < node.answers.size()) popupActions.add(new JsonArray());
        popupConditions.clear();
        for (JsonArray c : node.answerConditions) popupConditions.add(c.deepCopy());
        while (popupConditions.size() < node.answers.size()) popupConditions.add(new JsonArray());
        popupElse.clear();
        for (JsonArray c : node.answerElse) popupElse.add(c.deepCopy());
        while (popupElse.size() < node.answers.size()) popupElse.add(new JsonArray());
        popupMarkers.clear();
        popupMarkers.addAll(node.answerMarkers);
        while (popupMarkers.size() < node.answers.size()) popupMarkers.add("");
        popupEntryConditions = node.entryConditions.deepCopy();
        popupOnOpenActions   = node.onOpenActions.deepCopy();
        popupExpandedRow = -1;
        popupDropdownAction = -1;
        popupNode = nodeId;
        // orig maps each row to its answer index, starting as the identity.
        List<Integer> orig = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < node.answers.size(); i++) { orig.add(i); texts.add(node.answers.get(i).text()); }
        rebuildPopupWidgets(node.fullText, texts, orig);
        // Focus goes to the text box unless the node is silent.
        if (!node.silent) m_7522_(popupTextBox);
    }

}

package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonArray;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.ReorderStartEntriesPacket;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class NpcEditorScreen extends Screen {
    public enum Tab { NPC, BOARDS, DIALOGS, POSE }

    private final GraphLayout graph = new GraphLayout();

    private final String editingId;
    private Tab currentTab = Tab.NPC;
    private double poseViewYaw = 0.0;
    private boolean draggingPoseView = false;
    private boolean draggingPickerBar = false;
    private float graphPanX = 0f;
    private float graphPanY = 0f;
    private float graphZoom = 1f;
    private boolean draggingGraph = false;
    private double pressX;
    private double pressY;
    private DialogGraphModel.DialogNode draggingNode = null;
    private float dragOffsetX;
    private float dragOffsetY;
    private boolean nodeWasDragged = false;

    private record PopupRow(AbstractWidget widget, int baseY, ParamBind bind, String helpParam, String helpType) {}
    private final List<PopupRow> popupRows = new ArrayList<>();
    private float popupScrollSmooth = 0f;
    private boolean popupTextPreview = false;
    private Button popupPreviewToggle = null;
    private long popupToggleFlashUntil = 0L;
    private final List<ActionHandle> popupActionHandles = new ArrayList<>();
    /**
     * Integer.MIN_VALUE marks no action drag, so it never equals a real row index; dragActionIndex
     * of -1 is what actually disables dragging.
     */
    private int dragActionRow = Integer.MIN_VALUE;
    private int dragActionIndex = -1;
    private final List<int[]> badgeRects = new ArrayList<>();

    private String popupNode = null;
    private MultiLineEditBox popupTextBox;
    private final List<EditBox> popupAnswerBoxes = new ArrayList<>();
    private int popupReorderRow = -1;
    private EditBox popupRenameBox;
    private final List<JsonArray> popupActions = new ArrayList<>();
    private final List<JsonArray> popupConditions = new ArrayList<>();
    private final List<JsonArray> popupElse = new ArrayList<>();
    private int popupAnswersHeaderBaseY = -1;
    private List<Component> pendingHelpTooltip = null;
    private int pendingHelpX;
    private int pendingHelpY;
    private int panelLeft;
    private int bodyTop;

    private void renderEditPopup(GuiGraphics g, int mouseX, int mouseY) {
        if (popupNode == null) return;
        tickPopupScroll();
        int scrollOffset = Math.round(popupScrollSmooth);
        int viewTop = popupViewTop();
        int viewBottom = popupViewBottom();

        // While an action is being dragged, it is moved into the slot of the first visible handle
        // in the same row whose band (2 px above to 18 px below its top) holds the cursor. The
        // tracked index then follows it, so the next frame keeps dragging the same action.
        if (dragActionIndex >= 0) {
            for (ActionHandle h : popupActionHandles)
                if (h.row() == dragActionRow && h.anchor().f_93624_) {
                    int hy = h.anchor().m_252907_();
                    if (mouseY >= hy - 2 && mouseY < hy + 18 && h.index() != dragActionIndex) {
                        int to = h.index();
                        moveActionTo(dragActionRow, dragActionIndex, to);
                        dragActionIndex = to;
                        break;
                    }
                }
        }

        // Widgets are stored at unscrolled baseY and moved every frame. One only counts as visible
        // when it lies wholly inside the viewport (1 px slack). Hidden widgets are also made
        // inactive so they cannot take clicks or focus.
        for (PopupRow row : popupRows) {
            AbstractWidget w = row.widget();
            int wy = row.baseY() - scrollOffset;
            w.m_253211_(wy);
            boolean vis = wy >= viewTop - 1 && wy + w.m_93694_() <= viewBottom + 1;
            w.f_93624_ = vis;
            w.f_93623_ = vis;
        }

        // Answer reorder works the same way: the hovered slot spans from 4 px above the box top to
        // 22 px below it. The answer is moved once and the tracked row follows, so dragging across
        // several slots steps through them frame by frame.
        if (popupReorderRow >= 0) {
            int target = popupReorderRow;
            for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
                EditBox box = popupAnswerBoxes.get(slot);
                if (mouseY >= box.m_252907_() - 4 && mouseY < box.m_252907_() + 20 + 2) { target = slot; break; }
            }
            if (target != popupReorderRow) {
                movePopupAnswer(popupReorderRow, target);
                popupReorderRow = target;
            }
        }

        int x = popupLeft();
        int y = popupTop();
        int h = popupHeight();
        // The popup is a fixed 330 px wide, drawn over a 2 px border.
        g.m_280509_(x - 2, y - 2, x + 330 + 2, y + h + 2, 0xFF555577);
        g.m_280509_(x, y, x + 330, y + h, 0xF8141420);
        if (popupRenameBox == null) {
            String title = "Edit dialog: " + popupNode;
            boolean titleHover = mouseX >= x + 8 && mouseX < x + 8 + f_96547_.m_92895_(title)
                    && mouseY >= y + 4 && mouseY < y + 4 + 10;
            g.m_280056_(f_96547_, title, x + 8, y + 5, titleHover ? 0xFFD24A : 0xFFFFFF, false);
        }
        DialogGraphModel.DialogNode headerNode = graph.dialogNodes.get(popupNode);
        if (popupTextPreview && popupTextBox != null && headerNode != null && !headerNode.silent) {
            g.m_280509_(x + 8, y + 18, x + 330 - 8, y + 18 + 56, 0xFF000000);
            g.m_280509_(x + 8, y + 18, x + 330 - 8, y + 18 + 1, 0xFFA0A0A0);
            g.m_280509_(x + 8, y + 18 + 55, x + 330 - 8, y + 18 + 56, 0xFFA0A0A0);
            g.m_280509_(x + 8, y + 18, x + 9, y + 18 + 56, 0xFFA0A0A0);
            g.m_280509_(x + 330 - 9, y + 18, x + 330 - 8, y + 18 + 56, 0xFFA0A0A0);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237113_(fmt(popupTextBox.m_239249_())), 330 - 24);
            int ty = y + 22;
            for (FormattedCharSequence line : lines) {
                // Text that would overrun the 56 px box is cut off. With a 10 px line height
                // starting 4 px inside, at most five lines fit (y+22 to y+62).
                if (ty > y + 18 + 56 - 10) break;
                g.m_280649_(f_96547_, line, x + 12, ty, 0xFFFFFFFF, false);
                ty += 10;
            }
        }
        if (popupPreviewToggle != null) {
            long now = System.currentTimeMillis();
            // During the flash window the label alternates every 120 ms.
            boolean flashing = now < popupToggleFlashUntil && (now / 120) % 2 == 0;
            popupPreviewToggle.m_93666_(toggleLabel(flashing));
        }
        String badge = popupBadgeText(headerNode);
        g.m_280056_(f_96547_, badge, x + 330 - 8 - f_96547_.m_92895_(badge), y + 5, popupBadgeColor(headerNode), false);

        if (headerNode != null && headerNode.silent) {
            g.m_280509_(x + 8, y + 18, x + 330 - 8, y + 18 + 56, 0xFF0E0E16);
            g.m_280509_(x + 8, y + 18, x + 330 - 8, y + 18 + 1, 0xFF7A2A2A);
            g.m_280509_(x + 8, y + 18 + 55, x + 330 - 8, y + 18 + 56, 0xFF7A2A2A);
            g.m_280509_(x + 8, y + 18, x + 9, y + 18 + 56, 0xFF7A2A2A);
            g.m_280509_(x + 330 - 9, y + 18, x + 330 - 8, y + 18 + 56, 0xFF7A2A2A);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                    Component.m_237113_("This card is set to \"No dialogs\". It can only be used to trigger actions on right-click. Click on the small \"N\" button on the card to allow the dialog to be edited."), 330 - 24);
            int ty = y + 22;
            for (FormattedCharSequence line : lines) {
                if (ty > y + 18 + 56 - 10) break;
                g.m_280649_(f_96547_, line, x + 12, ty, 0xFFFF5555, false);
                ty += 10;
            }
        }
        boolean headerEntry = headerNode != null && headerNode.entry;
        g.m_280056_(f_96547_, headerEntry ? "Entry conditions" : "Answers", x + 8, y + 18 + 56 + 17, 0xA0A0A0, false);

        // Cleared each frame so the tooltip disappears when nothing is hovered. If several marks
        // overlap, the last hovered row wins. It is stored here and drawn later rather than inside
        // the scissor below.
        pendingHelpTooltip = null;
        // Clip to the scroll viewport so help marks, handles and slot numbers of partly scrolled
        // rows do not spill outside.
        g.m_280588_(x, popupViewTop(), x + 330, popupViewBottom());
        for (PopupRow row : popupRows) {
            if (row.helpParam() == null) continue;
            AbstractWidget w = row.widget();
            if (!w.f_93624_) continue;
            String param = row.helpParam();
            String type = row.helpType();
            int hx = w.m_252754_() + w.m_5711_() + 3;
            int hy = w.m_252907_() + 3;
            boolean hov = mouseX >= hx - 1 && mouseX < hx + 9 && mouseY >= hy - 2 && mouseY < hy + 10;
            g.m_280056_(f_96547_, "?", hx, hy, hov ? 0xFFFFFF : 0xFF7A9AC0, false);
            if (hov) {
                List<Component> lines = new ArrayList<>();
                if ("__onopen__".equals(type)) {
                    lines.add(Component.m_237113_("On open actions").m_130938_(st -> st.m_178520_(0xF8C954)));
                    lines.add(Component.m_237113_("Run every time this dialog is displayed,").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    lines.add(Component.m_237113_("whether reached by an answer or as an entry node.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                } else if ("__entry__".equals(type)) {
                    lines.add(Component.m_237113_("Entry conditions").m_130938_(st -> st.m_178520_(0xF8C954)));
                    lines.add(Component.m_237113_("Checked when a player right-clicks the NPC.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    lines.add(Component.m_237113_("If they all pass, this dialog starts the conversation.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    lines.add(Component.m_237113_("No answer click is involved.").m_130938_(st -> st.m_178520_(0xA0A0A0)));
                } else {
                    String[] help = DialogSchema.fieldHelp(param, type);
                    lines.add(Component.m_237113_(param).m_130938_(st -> st.m_178520_(0xF8C954)));
                    lines.add(Component.m_237113_(help[0]).m_130938_(st -> st.m_178520_(0xE0E0E0)));
                    // fieldHelp must return at least three entries. An empty second or third entry
                    // just drops that tooltip line.
                    if (!help[1].isEmpty()) lines.add(Component.m_237113_(help[1]).m_130938_(st -> st.m_178520_(0xA0A0A0)));
                    if (!help[2].isEmpty()) lines.add(Component.m_237113_("Example: " + help[2]).m_130938_(st -> st.m_178520_(0x8FD68F).m_131155_(true)));
                }
                pendingHelpTooltip = lines;
                pendingHelpX = mouseX;
                pendingHelpY = mouseY;
            }
        }
        if (popupAnswersHeaderBaseY >= 0) {
            int hy2 = popupAnswersHeaderBaseY - Math.round(popupScrollSmooth);
            // The header may start up to 10 px above the viewport, so a partly scrolled-off header
            // still shows its lower part through the scissor.
            if (hy2 >= popupViewTop() - 10 && hy2 <= popupViewBottom()) {
                g.m_280056_(f_96547_, "Answers", x + 8, hy2, 0xA0A0A0, false);
                g.m_280509_(x + 8 + f_96547_.m_92895_("Answers") + 6, hy2 + 3, x + 330 - 8, hy2 + 4, 0xFF3A3A55);
            }
        }
        for (ActionHandle handle : popupActionHandles) {
            Button anchor = handle.anchor();
            if (!anchor.f_93624_) continue;
            boolean handleActive = dragActionIndex >= 0 && handle.row() == dragActionRow && handle.index() == dragActionIndex;
            int hy = anchor.m_252907_();
            g.m_280509_(x + 8, hy, x + 8 + 18, hy + 16, handleActive ? 0xFF6A6A90 : 0xFF33334A);
            g.m_280056_(f_96547_, "=", x + 14, hy + 4, handleActive ? 0xFFFFFFFF : 0xFFB0B0C0, false);
        }
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            EditBox box = popupAnswerBoxes.get(slot);
            if (box.f_93624_) {
                int ry = box.m_252907_();
                boolean active = popupReorderRow == slot;
                g.m_280509_(x + 8, ry, x + 20, ry + 18, active ? 0xFF6A6A90 : 0xFF33334A);
                String num = String.valueOf(slot + 1);
                int numW = f_96547_.m_92895_(num);
                g.m_280056_(f_96547_, num, x + 14 - numW / 2, ry + 5, active ? 0xFFFFFFFF : 0xFFB0B0C0, false);
            }
        }
        g.m_280618_();

        int maxScrollPx = popupMaxScrollPx();
        if (maxScrollPx > 0) {
            int trackTop = popupViewTop();
            int trackH = popupViewBottom() - trackTop;
            // Thumb height is proportional to the visible share of the content, with a 10 px
            // minimum. For example, trackH 200 and maxScroll 100 give 200*200/300 = 133 px.
            int barH = Math.max(10, trackH * trackH / (trackH + maxScrollPx));
            int barY = trackTop + Math.round((trackH - barH) * (popupScrollSmooth / maxScrollPx));
            g.m_280509_(x + 330 - 5, barY, x + 330 - 3, barY + barH, 0xFF7A7A95);
        }
        g.m_280588_(x, popupViewTop(), x + 330, popupViewBottom());
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            EditBox box = popupAnswerBoxes.get(slot);
            if (!box.f_93624_) continue;
            // The per-answer lists may be shorter than the boxes, so each index is bounds-checked
            // before use.
            boolean hasAct = slot < popupActions.size() && popupActions.get(slot).size() > 0;
            boolean hasCond = slot < popupConditions.size() && popupConditions.get(slot).size() > 0;
            boolean hasElse = slot < popupElse.size() && popupElse.get(slot).size() > 0;
            // Markers sit at the right edge of each answer box: else along the bottom, actions
            // top-left and conditions top-right.
            if (hasElse) g.m_280509_(x + 330 - 48, box.m_252907_() + 16, x + 330 - 30, box.m_252907_() + 18, 0xFFCC5544);
            if (hasAct) g.m_280509_(x + 330 - 48, box.m_252907_(), x + 330 - 39, box.m_252907_() + 2, 0xFF44AA44);
            if (hasCond) g.m_280509_(x + 330 - 39, box.m_252907_(), x + 330 - 30, box.m_252907_() + 2, 0xFFE8A33D);
        }
        g.m_280618_();
    }

    private record ActionHandle(int row, int index, Button anchor) {}

    /**
     * Sends entry nodes ordered left to right, with ties broken top to bottom. Missing nodes are
     * excluded, and nothing is sent with fewer than two, since there is no order to set.
     */
    private void sendStartOrder() {
        List<DialogGraphModel.DialogNode> entries = new ArrayList<>();
        for (DialogGraphModel.DialogNode n : graph.dialogNodes.values())
            if (n.entry && !n.missing) entries.add(n);
        if (entries.size() < 2) return;
        entries.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y));
        List<String> ids = new ArrayList<>();
        for (DialogGraphModel.DialogNode n : entries) ids.add(n.id);
        ModNetwork.CHANNEL.sendToServer(new ReorderStartEntriesPacket(editingId, ids));
    }

    private DialogGraphModel.DialogNode silentToggleNodeAt(double mouseX, double mouseY) {
        // Screen to graph space: subtract the panel origin (body top plus 2 px) and the pan, then
        // divide by zoom. For example, mouseX 300, panelLeft 100, pan 50 and zoom 2 give 75.
        float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
        float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (node.missing) continue;
            // The silent toggle is a 7x7 square 18 px in from the right edge of the 132 px card;
            // the entry toggle sits 9 px further right.
            int nx = node.x + 132 - 18;
            int ny = node.y + 2;
            if (worldMouseX >= nx && worldMouseX < nx + 7 && worldMouseY >= ny && worldMouseY < ny + 7) return node;
        }
        return null;
    }

    private DialogGraphModel.DialogNode entryToggleNodeAt(double mouseX, double mouseY) {
        float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
        float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (node.missing) continue;
            int ex = node.x + 132 - 9;
            int ey = node.y + 2;
            if (worldMouseX >= ex && worldMouseX < ex + 7 && worldMouseY >= ey && worldMouseY < ey + 7) return node;
        }
        return null;
    }

    private String nodeAt(double mouseX, double mouseY) {
        float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
        float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
        // Missing nodes are hit too. Overlapping cards resolve to the first one in map iteration
        // order.
        for (DialogGraphModel.DialogNode node : graph.dialogNodes.values()) {
            if (worldMouseX >= node.x && worldMouseX < node.x + 132 && worldMouseY >= node.y && worldMouseY < node.y + 30) return node.id;
        }
        return null;
    }

    private void drawAnswerBadge(GuiGraphics g, int lineX, int topY, int maxY, String label, int color) {
        // Width matches the text drawn at 0.7 scale plus 3 px padding.
        int w = (int) (f_96547_.m_92895_(label) * 0.7f) + 3;
        int h = 8;
        int x = lineX - w / 2;
        int y = topY;
        // The badge is pushed down by 9 px at most 20 times until it clears every earlier badge by
        // 2 px. It stops early if it would pass maxY (only when maxY lies below topY). If no free
        // spot is found, it is still drawn and recorded at the last position.
        for (int step = 0; step < 20; step++) {
            boolean overlap = false;
            for (int[] r : badgeRects) {
                if (x < r[0] + r[2] + 2 && x + w + 2 > r[0] && y < r[1] + r[3] + 2 && y + h + 2 > r[1]) { overlap = true; break; }
            }
            if (!overlap) break;
            if (y + h + 2 > maxY && maxY > topY) break;
            y += h + 1;
        }
        badgeRects.add(new int[]{x, y, w, h});
        g.m_280509_(x, y, x + w, y + h, color);
        // Scale only the label. The pose is pushed and popped so the 0.7 scale and translation do
        // not leak into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 2f, y + 1.5f, 0f);
        g.m_280168_().m_85841_(0.7f, 0.7f, 1f);
        g.m_280056_(f_96547_, label, 0, 0, 0xFF14141A, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws only axis-aligned lines. When y1 differs from y2, a vertical line at x1 is drawn and
     * x2 is ignored. The +1 makes both end points inclusive.
     */
    private static void hvLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        if (y1 == y2) g.m_280509_(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color);
        else g.m_280509_(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
    }

    /**
     * Drag priority: picker scrollbar, pose rotation, node move, graph pan. The first match
     * consumes the event.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (draggingPickerBar && button == 0) { setPickerScrollFromMouse(mouseY); return true; }
        // Horizontal drag turns the pose view 1.5 units per pixel, wrapped by wrapYaw.
        if (currentTab == Tab.POSE && draggingPoseView && button == 0) { poseViewYaw = wrapYaw(poseViewYaw + dx * 1.5); return true; }
        if (currentTab == Tab.DIALOGS && draggingNode != null && button == 0) {
            // A node only starts moving after more than 3 px of Manhattan travel, so a plain click
            // does not shift it. Once set, the flag stays on for the rest of the drag.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) nodeWasDragged = true;
            if (nodeWasDragged) {
                float worldMouseX = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
                float worldMouseY = (float) (mouseY - bodyTop - 2 - graphPanY) / graphZoom;
                // The grab offset keeps the same point of the card under the cursor.
                draggingNode.x = Math.round(worldMouseX - dragOffsetX);
                draggingNode.y = Math.round(worldMouseY - dragOffsetY);
                // Collisions are resolved before edges are marked dirty, so edges are rebuilt from
                // the final position.
                graph.resolveNodeCollision(draggingNode);
                graph.markEdgesDirty();
            }
            return true;
        }
        // Panning accepts any button and adds raw screen deltas, so the pan stays in screen pixels
        // regardless of zoom.
        if (currentTab == Tab.DIALOGS && draggingGraph) { graphPanX += (float) dx; graphPanY += (float) dy; return true; }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }
}

package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.RemoveDialogScreenPacket;
import com.quadavik.legendarynpc.network.SetDialogNodePosPacket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class NpcEditorScreen extends Screen {
    public enum Tab { NPC, BOARDS, DIALOGS, POSE }
    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }

    private final PoseState pose = new PoseState();
    private final GraphLayout graph = new GraphLayout();
    private final int entityId;
    private final String definitionId;
    private final String editingId;
    private Tab currentTab = Tab.NPC;
    private NpcEntity posePreviewEntity;
    // Full-size model preview entity.
    private NpcEntity modelPreviewNpc;

    // Debounced auto-save deadlines; 0 means nothing is pending.
    private long autoSaveAt = 0L;
    private long poseAutoSaveAt = 0L;
    private boolean draggingPoseView = false;

    private NpcView npcView = NpcView.PRESETS;
    /** Parsed boards data. */
    private JsonObject boardsRoot = null;
    private String selectedBoard = null;
    private float presetScroll = 0f, categoryScroll = 0f, gearScroll = 0f;
    /** Preview NPC shown in the editor. */
    private NpcEntity npcPreviewEntity = null;
    /** Panel origin used to map mouse coordinates onto the graph. */
    private int panelLeft, bodyTop;
    private BoardScreen boardPreview = null;
    private float boardPickerScroll = 0f;
    /** Item held on the cursor in the board workspace. */
    private ItemStack heldStack = ItemStack.f_41583_;
    // Boolean toggle values by key.
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    private static final ResourceLocation TRADING_ATLAS = new ResourceLocation("legendarynpc",
            "textures/gui/trading.png");
    private boolean draggingPickerBar = false;
    private Entity modelPreviewEntity = null;
    private float attrScroll = 0f;
    private long boardAutoSaveAt = 0L;
    private boolean hasDialog = false;
    private float graphPanX = 0f;
    private float graphPanY = 0f;
    private float graphZoom = 1f;
    private boolean draggingGraph = false;
    private String selectedDialogId = null;
    private double pressX;
    private double pressY;
    private DialogGraphModel.DialogNode draggingNode = null;
    private boolean nodeWasDragged = false;
    private String contextMenuNode = null;
    private String popupNode = null;
    /**
     * -1 means no popup row is being reordered.
     */
    private int popupReorderRow = -1;
    private final List<String> popupMarkers = new ArrayList<>();
    private EditBox popupRenameBox;
    private float popupScrollTarget = 0f;
    private final List<DialogGraphModel.PinnedTip> pinnedTips = new ArrayList<>();
    /**
     * Hit boxes in graph units, kept parallel to stubHitEdges by index.
     */
    private final List<float[]> stubHitBoxes = new ArrayList<>();
    private final List<DialogGraphModel.DialogEdge> stubHitEdges = new ArrayList<>();
    private EditBox graphSearchBox = null;
    private String[] valuePickerOptions = null;
    /**
     * Integer.MIN_VALUE here, together with dragActionIndex -1, means no action bar is being
     * dragged.
     */
    private int dragActionRow = Integer.MIN_VALUE;
    private int dragActionIndex = -1;
    private static final ResourceLocation QUEST_ATLAS = new ResourceLocation("legendarynpc",
            "textures/gui/quest_menu.png");
    private final CaretBlink caretBlink = new CaretBlink();

    /**
     * Release handlers run in a fixed order and each one consumes the left-button release. That
     * order means one release ends only one kind of drag.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingPickerBar && button == 0) { draggingPickerBar = false; return true; }
        // Finish a pose camera drag even when the release lands outside the viewport.
        if (draggingPoseView && button == 0) {
            draggingPoseView = false;
            return true;
        }
        // Releasing the mouse drops whatever bar was dragged.
        if (currentTab == Tab.DIALOGS && dragActionIndex >= 0 && button == 0) {
            // The action drag is reset to its idle sentinels, index -1 and row Integer.MIN_VALUE,
            // as a pair.
            dragActionIndex = -1;
            dragActionRow = Integer.MIN_VALUE;
            return true;
        }
        // Releasing the mouse drops the dragged popup row.
        if (currentTab == Tab.DIALOGS && popupReorderRow >= 0 && button == 0) {
            popupReorderRow = -1;
            return true;
        }
        if (currentTab == Tab.DIALOGS && draggingNode != null && button == 0) {
            DialogGraphModel.DialogNode n = draggingNode;
            draggingNode = null;
            // Only a node that actually moved gets its position stored and sent. A release without
            // movement toggles selection instead.
            if (nodeWasDragged) {
                n.savedPos = new int[]{n.x, n.y};
                ModNetwork.CHANNEL.sendToServer(new SetDialogNodePosPacket(editingId, n.id, n.x, n.y));
                if (n.entry) sendStartOrder(); // a start's position also seeds its bar order
                nodeWasDragged = false;
                return true;
            }
            // Clicking the already selected node deselects it.
            selectedDialogId = (selectedDialogId != null && selectedDialogId.equals(n.id))
                    ? null : n.id;
            return true;
        }
        // A release within 4 px of the press on both axes counts as a click. A longer movement was
        // a pan, so it selects nothing.
        if (currentTab == Tab.DIALOGS && draggingGraph && button == 0
                && Math.abs(mouseX - pressX) < 4.0 && Math.abs(mouseY - pressY) < 4.0) {
            // A click (not a drag) on a stub centers the view on its target node.
            float ccx = (float) (mouseX - panelLeft - graphPanX) / graphZoom;
            float ccy = (float) (mouseY - bodyTop - 2.0 - graphPanY) / graphZoom;
            for (int si = 0; si < stubHitBoxes.size(); si++) {
                float[] b = stubHitBoxes.get(si);
                // Hit boxes are {x, y, w, h} in graph units. stubHitBoxes and stubHitEdges are
                // read by the same index, so they must always be filled together and stay the same
                // length.
                if (ccx >= b[0] && ccx < b[0] + b[2] && ccy >= b[1] && ccy < b[1] + b[3]) {
                    String target = stubHitEdges.get(si).to();
                    DialogGraphModel.DialogNode tn = this.graph.dialogNodes.get(target);
                    if (tn != null && !tn.missing) {
                        centerOnNode(tn);
                    }
                    // The early return skips the reset at the end of the method, so the graph drag
                    // is cleared here as well.
                    draggingGraph = false;
                    return super.m_6348_(mouseX, mouseY, button);
                }
            }
            // Otherwise select the node under the cursor, else deselect.
            selectedDialogId = null;
            for (DialogGraphModel.DialogNode n : this.graph.dialogNodes.values()) {
                // Nodes are hit-tested as 132 x 30 graph units. The first match in map order wins.
                if (ccx >= n.x && ccx < n.x + 132 && ccy >= n.y && ccy < n.y + 30) {
                    selectedDialogId = n.id;
                    break;
                }
            }
        }
        this.draggingGraph = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Tab accepts the first suggestion in the focused flag, board, sound or property box.
        if (keyCode == 258) {
            EditBox flagBox = focusedFlagBox();
            if (flagBox != null) {
                List<String> sugg = flagSuggestions(flagBox.m_94155_());
                if (!sugg.isEmpty()) {
                    flagBox.m_94144_(sugg.get(0));
                    flagBox.m_94201_();
                    return true;
                }
            }
            EditBox boardEdit = focusedBoardBox();
            if (boardEdit != null) {
                List<String> sugg = boardSuggestions(boardEdit.m_94155_());
                if (!sugg.isEmpty()) {
                    boardEdit.m_94144_(sugg.get(0));
                    boardEdit.m_94201_();
                    return true;
                }
            }
            EditBox soundBox = focusedSoundBox();
            if (soundBox != null) {
                List<String> sugg = soundSuggestions(soundBox.m_94155_());
                if (!sugg.isEmpty()) {
                    soundBox.m_94144_(sugg.get(0));
                    soundBox.m_94201_();
                    return true;
                }
            }
            PopupRow pr = focusedPropertyRow();
            if (pr != null && pr.widget() instanceof EditBox box) {
                List<String> sugg = propertySuggestions(box.m_94155_(), pr.helpType());
                if (!sugg.isEmpty()) {
                    box.m_94144_(sugg.get(0));
                    box.m_94201_();
                    return true;
                }
            }
        }
        // Undo consumes the key only when undoPose reports that something was undone.
        if (currentTab == Tab.POSE && isUndoCombo(keyCode, scanCode) && undoPose()) return true;
        if (currentTab == Tab.DIALOGS && graphSearchBox != null && graphSearchBox.m_93696_()) {
            // Enter steps the search forward by one match.
            if (keyCode == 257 || keyCode == 335) { focusSearchMatch(1); return true; } // Enter / numpad-Enter => next match
            if (keyCode == 256) { graphSearchBox.m_94144_(""); m_7522_(null); return true; }
        }
        // Escape / Enter close the trade popup.
        if (currentTab == Tab.BOARDS && tradePopupOpen()
                && (keyCode == 256 || keyCode == 257 || keyCode == 335)) {
            closeTradePopup();
            return true;
        }
        // Esc drops whatever item is on the board cursor.
        if (currentTab == Tab.BOARDS && keyCode == 256 && !heldStack.m_41619_()) {
            heldStack = ItemStack.f_41583_;
            return true;
        }
        // Ctrl+A selects all text in the focused edit box, so it only consumes the key when
        // a real edit box is focused.
        if (ClickableMultiLineEditBox.isSelectAllCombo(keyCode, scanCode)
                && m_7222_() instanceof EditBox eb && eb.m_93696_()) {
            eb.m_94201_(); // select all
            eb.m_94208_(0); // cursor & view to the start so the highlight is visible, not scrolled off
            return true;
        }
        // Esc closes all pinned tips.
        if (currentTab == Tab.DIALOGS && !pinnedTips.isEmpty() && keyCode == 256) {
            pinnedTips.clear();
            return true;
        }
        // Esc closes the value dropdown.
        if (currentTab == Tab.DIALOGS && valuePickerOptions != null && keyCode == 256) {
            valuePickerOptions = null;
            return true;
        }
        // Esc cancels the node rename, Enter applies it.
        if (currentTab == Tab.DIALOGS && popupRenameBox != null && keyCode == 256) {
            cancelRename();
            return true;
        }
        if (currentTab == Tab.DIALOGS && popupRenameBox != null
                && (keyCode == 257 || keyCode == 335)) {
            applyRename();
            return true;
        }
        // Esc closes the node popup.
        if (currentTab == Tab.DIALOGS && popupNode != null && keyCode == 256) {
            closeEditPopup();
            return true;
        }
        if (currentTab == Tab.DIALOGS && selectedDialogId != null && keyCode == 256) {
            selectedDialogId = null;
            return true;
        }
        // Delete removes the selected node, but only while no popup, rename or context menu
        // is open, so the key can't eat somebody's typing.
        if (currentTab == Tab.DIALOGS && selectedDialogId != null && keyCode == 261
                && popupNode == null && popupRenameBox == null && contextMenuNode == null) {
            keepGraphView();
            // The selection is cleared locally right after the removal is sent, without waiting
            // for a reply.
            ModNetwork.CHANNEL.sendToServer(
                    new RemoveDialogScreenPacket(entityId, editingId, selectedDialogId));
            selectedDialogId = null;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (currentTab == Tab.NPC && npcView == NpcView.ATTRIBUTES) {
            // Wheel up (positive delta) lowers the scroll offset by 20 per notch.
            attrScroll -= (float) delta * 20; // column scrolls as a whole, like PRESETS
            return true;
        }
        if (currentTab == Tab.BOARDS && selectedBoard != null) {
            // A held stack takes the wheel first; then the board picker list and the workspace
            // preview each consume wheel motion over their bounds.
            if (scrollHeldStack(delta)) return true;
            // Bounds arrays are {x, y, w, h}. A null array means that area is not present.
            int[] pv = boardPreviewBounds();
            int[] pkb = boardPickerBounds();
            if (pkb != null
                    && mouseX >= pkb[0] && mouseX < pkb[0] + pkb[2]
                    && mouseY >= pkb[1] && mouseY < pkb[1] + pkb[3]) {
                boardPickerScroll -= (float) delta * 18;
                return true;
            }
            if (boardPreview != null && pv != null
                    && mouseX >= pv[0] && mouseX < pv[0] + pv[2]
                    && mouseY >= pv[1] && mouseY < pv[1] + pv[3]) {
                boardPreview.m_6050_(mouseX, mouseY, delta);
                return true;
            }
        }
        if (currentTab == Tab.NPC && npcView == NpcView.PRESETS) {
            int[] gb = gearBrowserBounds();
            if (gb != null && mouseX >= gb[0] && mouseX < gb[0] + gb[2]
                    && mouseY >= gb[1] && mouseY < gb[1] + gb[3]) {
                gearScroll -= (float) delta * 18;
            } else if (overCategoryColumn(mouseX)) {
                categoryScroll -= (float) delta * 22;
                // Preset buttons are repositioned after any change to preset or category scroll.
                layoutPresetButtons();
            } else {
                presetScroll -= (float) delta * 22;
                layoutPresetButtons();
            }
            return true;
        }
        // Wheel over a pinned tip scrolls its text instead of zooming the map.
        if (currentTab == Tab.DIALOGS && !pinnedTips.isEmpty()) {
            // The tips are checked from the end of the list, so the last-added tip wins where tips
            // overlap.
            for (int pi = pinnedTips.size() - 1; pi >= 0; pi--) {
                DialogGraphModel.PinnedTip pin = pinnedTips.get(pi);
                if (mouseX >= pin.x && mouseX < pin.x + pin.w
                        && mouseY >= pin.y && mouseY < pin.y + pin.h) {
                    // The cast truncates, so one notch (delta 1.0) moves the text by 12.
                    pin.scroll -= (int) (delta * 12);
                    return true;
                }
            }
        }
        if (currentTab == Tab.DIALOGS && popupNode != null) {
            // Over the edit popup the wheel scrolls its rows; the target is clamped here.
            if (mouseX >= popupLeft() && mouseX < popupLeft() + 330
                    && mouseY >= popupViewTop() && mouseY < popupViewBottom()) {
                // The scroll target is kept within 0 to popupMaxScrollPx().
                popupScrollTarget = Math.max(0f, Math.min(
                        popupMaxScrollPx(), popupScrollTarget - (float) delta * 22));
                return true;
            }
            // While the popup is open, wheel motion outside it is passed on and never zooms the
            // map.
            return super.m_6050_(mouseX, mouseY, delta);
        }
        if (currentTab == Tab.DIALOGS && hasDialog) {
            // Wheel to zoom the map, anchored at the cursor.
            float old = graphZoom;
            // Each wheel notch changes zoom by 0.1, kept within 0.4 to 2.0. At a limit, r is 1 and
            // the pan stays the same.
            graphZoom = Math.max(0.4f, Math.min(2.0f, graphZoom + (float) delta * 0.1f));
            float r = graphZoom / old;
            // graphPan* stay in panelLeft-relative coords; translate the cursor to match.
            graphPanX = (float) ((graphPanX - (mouseX - panelLeft)) * r + (mouseX - panelLeft));
            graphPanY = (float) ((graphPanY - (mouseY - bodyTop - 2.0)) * r + (mouseY - bodyTop - 2.0));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        caretBlink.tick(m_6702_());
        // Read widget values every tick so changes that bypass widget listeners are still
        // picked up.
        captureState();
        flushAutoSave();
        syncStateSnapshot();
        tickPreviewEntity(npcPreviewEntity);
        tickPreviewEntity(modelPreviewNpc);
        tickPreviewEntity(posePreviewEntity);
        tickPreviewEntity(modelPreviewEntity);
    }

    /** Advances a preview entity's tick count and previous rotations, since preview entities
     *  are not ticked by the world. */
    private static void tickPreviewEntity(Entity e) {
        if (e == null) {
            return;
        }
        // The tick count advances once per screen tick, which drives the preview's tick-based
        // animation.
        ++e.f_19797_;
        e.f_19859_ = e.m_146908_(); // prevYRot = yRot -> zero frame delta, no teleport
        e.f_19860_ = e.m_146909_();
        // Living previews also need their body and head rotations copied, or the model would jump
        // between frames.
        if (e instanceof LivingEntity le) {
            le.f_20884_ = le.f_20883_; // prevYBodyRot = yBodyRot
            le.f_20886_ = le.f_20885_;
        }
    }

    @Override
    public void m_7379_() {
        // Capture values before the screen goes away.
        captureState();
        // Flush pending auto-saves before closing.
        if (autoSaveAt != 0L) {
            autoSaveAt = 0L;
            // A pending NPC save is written only from the PROPERTIES or ATTRIBUTES view. Otherwise
            // the deadline is just cleared.
            if (currentTab == Tab.NPC && (npcView == NpcView.PROPERTIES || npcView == NpcView.ATTRIBUTES)) save();
        }
        if (poseAutoSaveAt != 0L) {
            poseAutoSaveAt = 0L;
            savePose();
        }
        if (boardAutoSaveAt != 0L) {
            boardAutoSaveAt = 0L;
            // Boards are saved only when a board is selected and the boards data is loaded.
            if (selectedBoard != null && boardsRoot != null) saveBoards();
        }
        // This runs before super so the return is sent while the screen still holds its ids.
        sendReturnToDialog();
        super.m_7379_();
    }

    public boolean m_7043_() { return false; }

    public int getEntityId()  { return entityId; }
    public String getDefinitionId() { return definitionId; }

    /** Small button that selects and deletes one board. */
    private final class BoardDeleteButton extends Button {
        private final String boardId;

        BoardDeleteButton(int x, int y, String boardId) {
            // The press callback does nothing because m_5691_ is overridden below to do the
            // deletion.
            super(x, y, 18, 18, Component.m_237119_(), b -> {}, f_252438_);
            this.boardId = boardId;
            this.m_257544_(Tooltip.m_257550_(Component.m_237113_("Delete board \"" + boardId + "\"")));
        }

        public void m_5691_() {
            // deleteBoard acts on selectedBoard, so this button's board must be selected first.
            NpcEditorScreen.this.selectedBoard = boardId;
            NpcEditorScreen.this.deleteBoard();
        }

        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
            // Draws the 18 x 18 icon at (113, 284) of the 512 x 512 trading atlas.
            g.m_280163_(TRADING_ATLAS, this.m_252754_(), this.m_252907_(), 113.0F, 284.0F, 18, 18, 512, 512);
            if (this.m_198029_()) {
                g.m_280509_(this.m_252754_(), this.m_252907_(),
                        this.m_252754_() + 18, this.m_252907_() + 18, 0x40FFFFFF);
            }
        }
    }

    private record AttrRow(AbstractWidget widget, int baseY) {}

    private record HelpSpot(int x, int y, String text) {}

    /** Slider for one axis of a pose part: axes 0-2 are rotations in degrees, 3-5 offsets. */
    private final class PoseSlider extends AbstractSliderButton {
        private final String part;
        private final int axis; // 0-2 rotation, 3-5 offset

        PoseSlider(int x, int y, int w, int h, String part, int axis) {
            super(x, y, w, h, Component.m_237119_(), 0.0);
            this.part = part;
            this.axis = axis;
            // Seed from the current pose so the handle matches any loaded pose.
            this.f_93577_ = axis < 3
                    ? toSlider(pose.poseAxis(editingId, part, axis))
                    : PoseState.toOffsetSlider(pose.poseAxis(editingId, part, axis));
            this.m_5695_();
        }

        protected void m_5695_() {
            // Axes 0 and 3 are X, 1 and 4 are Y, and 2 and 5 are Z.
            String axisName = axis % 3 == 0 ? "X" : axis % 3 == 1 ? "Y" : "Z";
            if (axis < 3) {
                this.m_93666_(Component.m_237113_(axisName + " " + Math.round(fromSlider(this.f_93577_)) + "\u00b0"));
            } else {
                this.m_93666_(Component.m_237113_(axisName + " " + PoseState.trimZero(PoseState.fromOffsetSlider(this.f_93577_))));
            }
        }

        @Override public void m_5716_(double mouseX, double mouseY) {
            // Each slider drag is one undoable edit; key-nudges register per press instead.
            pushPoseUndo();
            super.m_5716_(mouseX, mouseY);
        }

        @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (keyCode == 263 || keyCode == 262) pushPoseUndo(); // left/right nudge
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        @Override protected void m_5697_() {
            // Snapping the slider to the value keeps the handle on its notch.
            double value;
            if (axis < 3) {
                value = fromSlider(this.f_93577_);
                this.f_93577_ = toSlider(value);
            } else {
                value = PoseState.fromOffsetSlider(this.f_93577_);
                this.f_93577_ = PoseState.toOffsetSlider(value);
            }
            pose.setPoseAxis(editingId, part, axis, value);
            markPoseDirty();
        }

        @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
            // A right-click over the slider resets the axis. The undo step is pushed first, so the
            // reset itself can be undone.
            if (button == 1 && this.f_93623_ && this.f_93624_ && this.m_5953_(mouseX, mouseY)) {
                pushPoseUndo();
                reset();
                return true;
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        /** Zero this axis. */
        void reset() {
            // m_5697_ stores the zero and marks the pose dirty, and m_5695_ then refreshes the
            // label.
            this.f_93577_ = axis < 3 ? toSlider(0) : PoseState.toOffsetSlider(0);
            this.m_5697_();
            this.m_5695_();
        }
    }

    /** Where an action parameter's value lives: row, parameter index and flags for
     *  condition and delay fields. */
    private record ParamBind(int row, int index, boolean condition, String field, boolean delay) {}

    /** A popup row widget with its base position, value binding and help parameter/type
     *  (null when there is none). */
    private record PopupRow(AbstractWidget widget, int baseY, ParamBind bind, String helpParam, String helpType) {}

    /** An edit box with its row, index, slot and weight flag. */
    private record ScreenBox(EditBox box, int row, int index, int slot, boolean weight) {}

    /** An action's drag handle button, with its row and index. */
    private record ActionHandle(int row, int index, Button anchor) {}

    /** Button showing the marker icon of a popup row. */
    private final class MarkerButton extends Button {
        private final int row;
        MarkerButton(int x, int y, int row, Button.OnPress onPress) {
            super(x, y, 20, 20, Component.m_237119_(), onPress, f_252438_);
            this.row = row;
        }
        private String marker() {
            // A row with no stored marker shows as the empty marker.
            return row < popupMarkers.size() ? popupMarkers.get(row) : "";
        }
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
            String marker = this.marker();
            int u = markerIconU(marker);
            boolean hover = this.m_198029_();
            g.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 20, this.m_252907_() + 20,
                    hover ? 0xFF3A3A48 : 0xFF23232E);
            // A negative u means the marker has no atlas icon. "remove" gets a red cross and
            // anything else gets a dash.
            if (u >= 0) {
                // The icon is taken at v = 321 from the 1024 x 512 quest atlas.
                g.m_280411_(QUEST_ATLAS, this.m_252754_(), this.m_252907_(),
                        20, 20, u, 321.0F, 20, 20, 1024, 512);
            } else if ("remove".equals(marker)) {
                g.m_280137_(Minecraft.m_91087_().f_91062_, "\u2716",
                        this.m_252754_() + 10, this.m_252907_() + 6, 0xFFDD5555);
            } else {
                g.m_280137_(Minecraft.m_91087_().f_91062_, "-",
                        this.m_252754_() + 10, this.m_252907_() + 6, 0xFF6A6A75);
            }
            // Border: brighter while hovered.
            int bc = hover ? 0xFFFFFFFF : 0xFF55556E;
            g.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 20, this.m_252907_() + 1, bc);
            g.m_280509_(this.m_252754_(), this.m_252907_() + 20 - 1,
                    this.m_252754_() + 20, this.m_252907_() + 20, bc);
            g.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 1, this.m_252907_() + 20, bc);
            g.m_280509_(this.m_252754_() + 20 - 1, this.m_252907_(),
                    this.m_252754_() + 20, this.m_252907_() + 20, bc);
        }
    }
}

package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.ReopenDialogPacket;
import com.quadavik.legendarynpc.network.SaveNpcEditsPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class NpcEditorScreen extends Screen {

    public enum Tab { NPC, BOARDS, DIALOGS, POSE }
    /** NPC-tab sub-view. */
    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }

    private int panelWidth;
    private int panelHeight;
    private final String editingId;
    /** The tab currently shown. Starts on {@link Tab#NPC}. */
    private Tab currentTab = Tab.NPC;
    /** Current NPC-tab sub-view; see {@link NpcView}. Starts on PRESETS. */
    private NpcView npcView = NpcView.PRESETS;
    /** Raw JSON of the boards. null while loading. */
    private String rawBoardsJson = null;
    /** The NPC's selected trade board. Null when the NPC has no trade board. */
    private String selectedBoard = null;
    /** Transient notice, shown for three seconds after {@code folderNoticeTime}. */
    private String folderNotice = null; private long folderNoticeTime = 0;
    /** Each saved preset's category ("" = uncategorized), keyed by preset id. */
    private final Map<String, String> presetCategories = new HashMap<>();
    /** Visual gear being dragged into the NPC preview; empty when not dragging. Rendered at the cursor each frame. */
    private ItemStack draggedGearStack = ItemStack.f_41583_;
    /** Top-left of the panel and of the content area below the title + tabs. */
    private int panelLeft;
    private int panelTop;
    private int bodyTop;
    /** The board preview on the Boards tab, or null when none is shown. */
    private BoardScreen boardPreview = null;
    // Time until which the "Saved" confirmation is shown.
    private long savedFlashUntil = 0;
    private final Map<String, String> textState = new LinkedHashMap<>();
    private final Map<String, Boolean> boolState = new LinkedHashMap<>();
    private final Map<String, EditBox> textFields = new LinkedHashMap<>();
    /** Label drawn beside each field, keyed by the field's key. */
    private final Map<String, String> labels = new LinkedHashMap<>();
    /** Left x of each Attributes-view column header. */
    private int attrColLeft = 0, attrColMid = 0, attrColRight = 0;
    /** X of each field's label, keyed by the field's key. */
    private final Map<String, Integer> labelXs = new LinkedHashMap<>();
    /** Help markers, each showing its description on hover. */
    private final List<HelpSpot> helpSpots = new ArrayList<>();
    /** A pending popup request, set by {@link #openPopupOnLoad}. */
    private static String pendingPopupId = null;
    /** Dialog screen to reopen for this entity, set by {@link #returnToDialog}. */
    private static int returnDialogEntityId = -1;
    private static String returnDialogScreen = null;

    /** The node whose popup is open, or null when the popup is closed. */
    private String popupNode = null;
    /** Which action row shows its parameter fields, or -1 for none expanded. */
    private int popupExpandedRow = -1;
    /** The action row whose type dropdown is open, or -1 when closed. */
    private int popupDropdownAction = -1;
    /** The popup's working copy of one node's actions, editable in memory. */
    private final List<JsonArray> popupActions = new ArrayList<>();
    // The condition rows.
    private final List<JsonArray> popupConditions = new ArrayList<>();
    // The per-row ELSE branch, parallel to popupActions (same index).
    private final List<JsonArray> popupElse = new ArrayList<>();
    /** The entry conditions for this node and their dropdown state, used when {@link #popupDropdownEntry} is set. */
    private JsonArray popupEntryConditions = new JsonArray();
    private boolean popupDropdownEntry = false;
    // The on-open actions for this node and their dropdown state, used when {@link #popupDropdownOnOpen} is set.
    private JsonArray popupOnOpenActions = new JsonArray();
    private boolean popupDropdownOnOpen = false;
    // Which dropdown is open: 1 lists condition types, anything else action types.
    private int popupDropdownKind = 0;
    // The help tooltip queued this frame, drawn last so it sits above the whole overlay.
    private List<Component> pendingHelpTooltip = null;
    private int pendingHelpX, pendingHelpY;
    /** Widgets of the open popup, so its fields can be focused and unfocused together. */
    private final List<PopupRow> popupRows = new ArrayList<>();
    /** The popup's screen-name and weight boxes. */
    private final List<ScreenBox> popupScreenBoxes = new ArrayList<>();
    /** The options shown in the value-picker list, or null when it is closed. */
    private String[] valuePickerOptions = null;

    /** A "?" help marker at a screen position with its description. */
    private record HelpSpot(int x, int y, String text) {}

    /** One editable parameter box in the open node popup: where to write it and which help to show. */
    private record ParamBind(int row, int index, boolean condition, String field, boolean delay) {}
    private record PopupRow(AbstractWidget widget, int baseY,
                            ParamBind bind, String helpParam, String helpType) {}

    /** One screen-name or weight box in the popup and the entry it writes. */
    private record ScreenBox(EditBox box, int row, int index, int slot, boolean weight) {}

    /** Where the value picker's options panel sits, in screen space. */
    private int valuePickerX, valuePickerY;

    /** Serialize the objects the tabs hold into the {@code key.subkey}-flat map the save packet carries. */
    private void save() {
        // Widget contents are copied into textState first. Otherwise the edits typed since the
        // last capture would not be sent.
        captureState();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", textState.get("name"));
        values.put("title", textState.get("title"));
        values.put("category", textState.get("category"));
        values.put("sign", textState.get("sign"));
        String savedCategory = textState.get("category");
        // The local category map is updated at once, so the preset list shows the new category
        // without waiting for the server. A null category is stored as "", meaning uncategorized,
        // and surrounding spaces are trimmed.
        presetCategories.put(editingId, savedCategory == null ? "" : savedCategory.trim());
        values.put("appearance.model", textState.get("appearance.model"));
        values.put("appearance.skin", textState.get("appearance.skin"));
        values.put("appearance.nbt", textState.get("appearance.nbt"));
        values.put("appearance.animation", textState.get("appearance.animation"));
        values.put("appearance.walk_animation", textState.get("appearance.walk_animation"));
        values.put("appearance.animation_controller", textState.get("appearance.animation_controller"));
        // Each number falls back to its default when the field is blank or not a number. Text that
        // Double.parseDouble accepts is sent as-is, including "NaN" or "Infinity".
        putNumber(values, "attributes.max_health", 20.0D);
        putNumber(values, "marker_offset", 0.0D);
        putNumber(values, "name_offset", 0.0D);
        putNumber(values, "attributes.roam_speed", 0.25D);
        putNumber(values, "attributes.roam_radius", 10.0D);
        putNumber(values, "attributes.follow_radius", 10.0D);
        putNumber(values, "attributes.attack_damage", 2.0D);
        putNumber(values, "attributes.hitbox_width", 0.6D);
        putNumber(values, "attributes.hitbox_height", 1.95D);
        putNumber(values, "attributes.avoid_distance", 8.0D);
        putNumber(values, "attributes.chase_speed", 1.2D);
        putNumber(values, "attributes.roam_interval", 120.0D);
        putNumber(values, "attributes.step_height", 0.6D);
        putNumber(values, "attributes.max_head_yaw", 80.0D);
        putNumber(values, "appearance.scale", 1.0D);
        values.put("attributes.avoid_entity", textState.get("attributes.avoid_entity"));
        values.put("attributes.attack_targets", textState.get("attributes.attack_targets"));
        // Boolean flags are put last, so a flag with the same key as one of the text entries above
        // replaces it.
        for (Map.Entry<String, Boolean> e : boolState.entrySet()) values.put(e.getKey(), e.getValue());
        ModNetwork.CHANNEL.sendToServer(new SaveNpcEditsPacket(editingId, values));
        // Show a short "Saved" confirmation.
        savedFlashUntil = Util.m_137550_() + 1200L;
    }

    /** Store the field under {@code key} as a {@link Double}, or {@code fallback} when it is not parsable. */
    private void putNumber(Map<String, Object> out, String key, double fallback) {
        try {
            // A missing key becomes "", which fails to parse and takes the fallback. So " 12.5 "
            // stores 12.5, while "" or "abc" store the fallback.
            out.put(key, Double.parseDouble(this.textState.getOrDefault(key, "").trim()));
        } catch (NumberFormatException ignored) {
            out.put(key, fallback);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The draw order sets the layering: background and panels first, then the widgets via
        // super, then the overlays, then the help tooltip last.
        m_280273_(g);
        // Panel background and its top edge line.
        g.m_280509_(panelLeft - 4, bodyTop, panelLeft + panelWidth + 4, panelTop + panelHeight, 0xC0101010);
        g.m_280509_(panelLeft - 4, bodyTop, panelLeft + panelWidth + 4, bodyTop + 1, 0xFF3F3F3F);
        // Triggers sub-view: headers, hint, save confirmation and the labels of visible fields.
        if (currentTab == Tab.NPC && npcView == NpcView.TRIGGERS) {
            g.m_280056_(this.f_96547_, "Triggers", panelLeft + 8, bodyTop + 12, 0xE8A33D, false);
            g.m_280056_(this.f_96547_, "On time", panelLeft + 270, bodyTop + 12, 0xE8A33D, false);
            g.m_280056_(this.f_96547_,
                "Actions run by the NPC itself, outside any dialog.",
                panelLeft + 8, bodyTop + 232, 0x9A9AA5, false);
            if (Util.m_137550_() < savedFlashUntil) {
                g.m_280056_(this.f_96547_, "Saved", panelLeft + 8, bodyTop + 244, 0xFF66BB66, false);
            }
            for (Map.Entry<String, EditBox> e : textFields.entrySet()) {
                Integer rx = labelXs.get(e.getKey());
                if (rx == null) continue;
                EditBox box = e.getValue();
                if (!box.f_93624_) continue;   // hidden fields get no label
                g.m_280488_(this.f_96547_, labels.get(e.getKey()), rx, box.m_252907_() + 5, 0xE0E0E0);
            }
        }
        if (currentTab == Tab.NPC && (npcView == NpcView.PROPERTIES || npcView == NpcView.ATTRIBUTES)) {
            if (npcView == NpcView.PROPERTIES) renderModelPicker(g, mouseX, mouseY);
            // Three-column attributes view: a header per column.
            if (npcView == NpcView.ATTRIBUTES) {
                layoutAttrScroll();
                g.m_280056_(this.f_96547_, "Stats",    attrColLeft,  bodyTop + 6, 0xE8A33D, false);
                g.m_280056_(this.f_96547_, "Behavior", attrColMid,   bodyTop + 6, 0xE8A33D, false);
                g.m_280056_(this.f_96547_, "Movement", attrColRight, bodyTop + 6, 0xE8A33D, false);
            }
            // Save confirmation, shown briefly after saving.
            if (Util.m_137550_() < savedFlashUntil) {
                String savedMsg = "Saved";
                g.m_280056_(this.f_96547_, savedMsg, panelLeft + 8, panelTop + panelHeight - 12, 0xFF66BB66, false);
            }
            // Transient folder notice.
            if (folderNotice != null && System.currentTimeMillis() - folderNoticeTime < 3000) {
                g.m_280056_(this.f_96547_, folderNotice, panelLeft + 8, panelTop + panelHeight - 12, 0xFFDD5555, false);
            }
            // Field labels.
            for (Map.Entry<String, EditBox> e : textFields.entrySet()) {
                Integer rx = labelXs.get(e.getKey());
                if (rx == null) continue;
                EditBox box = e.getValue();
                g.m_280488_(this.f_96547_, labels.get(e.getKey()), rx, box.m_252907_() + 5, 0xE0E0E0);
            }
            // The per-field "?" markers; hovering one shows its description.
            HelpSpot helpHit = null;
            for (HelpSpot hs : helpSpots) {
                g.m_280488_(this.f_96547_, "?", hs.x(), hs.y(), 0x55AAFF);
                // The hover area runs from 2 pixels left to 8 pixels right and from 3 above to 11
                // below the marker. When markers overlap, the last one in the list wins.
                if (mouseX >= hs.x() - 2 && mouseX <= hs.x() + 8 && mouseY >= hs.y() - 3 && mouseY <= hs.y() + 11) {
                    helpHit = hs;
                }
            }
            if (helpHit != null) {
                g.m_280245_(this.f_96547_,
                        this.f_96547_.m_92923_(DialogScreen.legacy(fmt(helpHit.text())), 200),
                        mouseX, mouseY);
            }
        } else if (currentTab == Tab.NPC && npcView == NpcView.PRESETS) {
            // Preset preview, gear slots and gear browser.
            renderPresetPreview(g, mouseX, mouseY);
            renderGearSlots(g, mouseX, mouseY);
            renderGearBrowser(g, mouseX, mouseY);
            // Draw the browser's drag ghost on top of everything.
            if (!draggedGearStack.m_41619_()) {
                // Raising z by 300 keeps the dragged item above the preview and gear slots drawn
                // earlier in the frame.
                g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 300);
                g.m_280480_(draggedGearStack, mouseX - 8, mouseY - 8);
                g.m_280168_().m_85849_();
            }
        } else if (currentTab == Tab.NPC && npcView == NpcView.CREATE) {
            g.m_280488_(this.f_96547_, "New NPC template", panelLeft + 8, bodyTop + 10, 0xFFFFFF);
            g.m_280488_(this.f_96547_, "Name", panelLeft + 8, bodyTop + 35, 0xE0E0E0);
        } else if (currentTab == Tab.DIALOGS) {
            renderDialogGraph(g, mouseX, mouseY);
        } else if (currentTab == Tab.POSE) {
            renderPoseTab(g, mouseX, mouseY);
        } else if (currentTab == Tab.BOARDS) {
            // Boards tab: the board picker and grid preview.
            if (rawBoardsJson == null) {
                g.m_280488_(this.f_96547_, "Loading boards...", panelLeft + 8, bodyTop + 24, 0xA0A0A0);
            } else if (selectedBoard == null) {
                g.m_280488_(this.f_96547_, "This NPC has no trade board yet.", panelLeft + 8, bodyTop + 30, 0xA0A0A0);
            } else {
                for (Map.Entry<String, EditBox> e : textFields.entrySet()) {
                    Integer rx = labelXs.get(e.getKey());
                    if (rx == null) continue;
                    EditBox box = e.getValue();
                    g.m_280488_(this.f_96547_, labels.get(e.getKey()), rx, box.m_252907_() + 5, 0xE0E0E0);
                }
                // The per-field "?" markers; hovering one shows its description.
                HelpSpot boardsHelpHit = null;
                for (HelpSpot hs : helpSpots) {
                    g.m_280488_(this.f_96547_, "?", hs.x(), hs.y(), 0x55AAFF);
                    if (mouseX >= hs.x() - 2 && mouseX <= hs.x() + 8 && mouseY >= hs.y() - 3 && mouseY <= hs.y() + 11) {
                        boardsHelpHit = hs;
                    }
                }
                if (boardsHelpHit != null) {
                    // Unlike the NPC-tab markers, board help text goes straight to legacy without
                    // fmt.
                    g.m_280245_(this.f_96547_, this.f_96547_.m_92923_(DialogScreen.legacy(boardsHelpHit.text()), 200), mouseX, mouseY);
                }
                // The editable grid. Render it, the click picker, then any drag artwork.
                renderBoardPreview(g, mouseX, mouseY, partialTick);
                renderBoardPicker(g, mouseX, mouseY);
                // Highlight the preview slot under the cursor unless the trade popup is open.
                if (boardPreview != null && !tradePopupOpen()) boardPreview.highlightSlot(g, boardPreview.slotAt(mouseX, mouseY));
                renderBoardDrag(g, mouseX, mouseY);
                // Too little room for the preview: say so instead of drawing nothing.
                if (boardPreviewBounds() == null) {
                    int[] wa = boardPreviewArea();
                    g.m_280056_(this.f_96547_, "Not enough room for the preview.", wa[0], wa[1], 0xFFDD5555, false);
                    g.m_280056_(this.f_96547_, "Lower the GUI scale in Options > Video Settings.", wa[0], wa[1] + 11, 0x9A9AA5, false);
                }
                // Save confirmation.
                if (Util.m_137550_() < savedFlashUntil) {
                    g.m_280056_(this.f_96547_, "Saved", panelLeft + 8, panelTop + panelHeight - 12, 0xFF66BB66, false);
                }
            }
        }

        // Widgets are drawn after the panels so they overlay them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Overlays drawn above the widgets.
        renderTradePopup(g, mouseX, mouseY, partialTick);
        renderMarkerButtons(g, mouseX, mouseY);
        renderActionDropdown(g, mouseX, mouseY);
        renderFlagSuggestions(g, mouseX, mouseY);
        renderBoardSuggestions(g, mouseX, mouseY);
        renderPropertySuggestions(g, mouseX, mouseY);
        renderSoundSuggestions(g, mouseX, mouseY);
        renderValuePicker(g, mouseX, mouseY);
        // A field's help tooltip is drawn last, over everything. Suppressed while the action dropdown or
        // value picker is open.
        if (pendingHelpTooltip != null && popupDropdownAction < 0 && valuePickerOptions == null) {
            g.m_280666_(this.f_96547_, pendingHelpTooltip, pendingHelpX, pendingHelpY);
        }
    }

    /** Draw the open value-picker list. */
    private void renderValuePicker(GuiGraphics g, int mouseX, int mouseY) {
        if (popupNode == null || valuePickerOptions == null) return;
        // Lay out in two columns once there are too many for one.
        int cols = valuePickerOptions.length > 8 ? 2 : 1;
        int rows = (int) Math.ceil(valuePickerOptions.length / (double) cols);
        int colW = 92, dw = cols * colW, dh = rows * 11 + 2;
        // Clamp into the screen so a picker near the edge stays visible.
        int dx = Math.max(4, Math.min(valuePickerX, this.f_96543_ - dw - 4));
        int dy = Math.max(4, Math.min(valuePickerY, this.f_96544_ - dh - 4));
        // The flush pushes earlier batched draws out before the z-lift, so they end up beneath the
        // picker.
        g.m_280262_();   // flush
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);   // lift above the popup's own widgets
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF6A6A90);
        g.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF14141F);
        for (int i = 0; i < valuePickerOptions.length; i++) {
            // Option i sits in column i / rows and row i % rows. With 6 rows, option 7 is in
            // column 1, row 1.
            int col = i / rows, row = i % rows;
            int ox = dx + col * colW, oy = dy + 1 + row * 11;
            boolean ohover = mouseX >= ox && mouseX < ox + colW && mouseY >= oy && mouseY < oy + 11;
            if (ohover) g.m_280509_(ox, oy, ox + colW, oy + 11, 0xFF3A3A55);
            g.m_280056_(this.f_96547_, valuePickerOptions[i], ox + 4, oy + 2,
                    ohover ? 0xFFFFFF : 0xC0C0C0, false);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /** Route a click on the open value picker; true when it was consumed. */
    private boolean clickValuePicker(double mouseX, double mouseY) {
        if (valuePickerOptions == null) return false;
        int cols = valuePickerOptions.length > 8 ? 2 : 1;
        int rows = (int) Math.ceil(valuePickerOptions.length / (double) cols);
        int colW = 92, dw = cols * colW, dh = rows * 11 + 2;
        // This geometry must stay identical to renderValuePicker's, or clicks will land on
        // different options than the ones drawn.
        int dx = Math.max(4, Math.min(valuePickerX, this.f_96543_ - dw - 4));
        int dy = Math.max(4, Math.min(valuePickerY, this.f_96544_ - dh - 4));
        // Any click outside the panel closes the picker and is consumed, so it never reaches the
        // widgets underneath.
        if (mouseX < dx || mouseX >= dx + dw || mouseY < dy || mouseY >= dy + dh) {
            valuePickerOptions = null;   // a click off the panel just closes it.
            return true;
        }
        int col = (int) ((mouseX - dx) / colW);
        int row = (int) ((mouseY - dy - 1) / 11);
        // Cells are filled column-major, so the index is col * rows + row. With 11 options (6
        // rows), a click in column 1, row 2 selects option 8. An index past the end, such as in
        // the shorter last column, is ignored, but the click is still consumed.
        int idx = col * rows + row;
        if (idx >= 0 && idx < valuePickerOptions.length) applyValuePicker(valuePickerOptions[idx]);
        return true;
    }

    /** Draw the open action- or condition-type dropdown over the popup. */
    private void renderActionDropdown(GuiGraphics g, int mouseX, int mouseY) {
        if (popupNode == null || popupDropdownAction < 0) return;
        // The dropdown opens only from an expanded row, the entry-conditions slot or the on-open
        // slot. A non-negative popupDropdownAction alone is not enough.
        if (popupExpandedRow < 0 && !popupDropdownEntry && !popupDropdownOnOpen) return;
        String[] types = popupDropdownKind == 1 ? DialogSchema.CONDITION_TYPES : DialogSchema.ACTION_TYPES;
        // The dropdown has a fixed place relative to the popup and is one 11-pixel line per type
        // plus a 2-pixel border.
        int dx = popupLeft() + 30, dy = popupTop() + 24, dw = 96, dh = types.length * 11 + 2;
        g.m_280262_();   // flush
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);   // lift above the popup's own widgets
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF6A6A90);
        g.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF14141F);
        for (int i = 0; i < types.length; i++) {
            int ty = dy + 1 + i * 11;
            boolean hover = mouseX >= dx && mouseX < dx + dw && mouseY >= ty && mouseY < ty + 11;
            if (hover) g.m_280509_(dx, ty, dx + dw, ty + 11, 0xFF3A3A55);
            g.m_280056_(this.f_96547_, types[i], dx + 4, ty + 2, hover ? 0xFFFFFF : 0xC0C0C0, false);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * These are static so a request made before the editor opens survives until the new screen
     * instance reads it.
     */
    public static void openPopupOnLoad(String screenId) { pendingPopupId = screenId; }
    public static void returnToDialog(int npcId, String dialogScreenId) {
        returnDialogEntityId = npcId; returnDialogScreen = dialogScreenId;
    }

    /** If a return-to-dialog is pending, clear it and ask the server to reopen that dialog screen. */
    private void sendReturnToDialog() {
        // The request is cleared before the packet is sent, so a pending return is sent to the
        // server only once.
        if (returnDialogScreen == null || returnDialogEntityId < 0) return;
        int npc = returnDialogEntityId; String scr = returnDialogScreen;
        returnDialogEntityId = -1; returnDialogScreen = null;
        ModNetwork.CHANNEL.sendToServer(new ReopenDialogPacket(npc, scr));
    }

    /** The action list behind a popup row. Row 100001 is the popup's on-open list; {@code 200000+i} is
     *  ELSE branch i; other rows are action rows. Missing lists are created on demand. */
    private JsonArray actRow(int actRow) {
        if (actRow == 100001) return popupOnOpenActions;
        if (actRow >= 200000) {
            int rr = actRow - 200000;
            while (popupElse.size() <= rr) popupElse.add(new JsonArray());
            return popupElse.get(rr);
        }
        while (popupActions.size() <= actRow) popupActions.add(new JsonArray());
        return popupActions.get(actRow);
    }

    /** The condition list behind a popup row. Row 100000 is the entry conditions; missing rows are
     *  created on demand. */
    private JsonArray condRow(int actRow) {
        // Row 100000 means the entry conditions. Any other row is an index into popupConditions,
        // padded with empty arrays up to that index.
        if (actRow == 100000) return popupEntryConditions;
        while (popupConditions.size() <= actRow) popupConditions.add(new JsonArray());
        return popupConditions.get(actRow);
    }

    /** Queue a bare widget for the popup's row layout and focus suppression. */
    private void popupAdd(AbstractWidget w, int baseY) {
        // A null bind marks the widget as not writing a parameter, so it takes part only in layout
        // and focus handling.
        popupRows.add(new PopupRow(w, baseY, null, null, null));
    }

    /** {@link #popupAdd} plus its help subject and type, used for hover help. */
    private void popupAdd(AbstractWidget w, int baseY,
                          String help, String type) {
        popupRows.add(new PopupRow(w, baseY, null, help, type));
    }

    // Colored labels for the popup's sections.

    private static Component elseText(String text) {
        return Component.m_237113_(text).m_130938_(st -> st.m_178520_(0xE07A6A));
    }

    private static Component actionText(String text) {
        return Component.m_237113_(text).m_130938_(st -> st.m_178520_(0xFBE89B));
    }

    private static Component condText(String text) {
        return Component.m_237113_(text).m_130938_(st -> st.m_178520_(0x96E36F));
    }

    /** The negation marker prepended to a condition slot: {@code NOT} (red) when set, lowercase {@code not}
     *  (grey) when not, so a condition reads as a phrase and the inversion stands out. */
    private static Component negateText(boolean negated) {
        int color = negated ? 0xE05050 : 0x808080;
        return Component.m_237113_(negated ? "NOT" : "not").m_130938_(st -> st.m_178520_(color));
    }

    /** A condition type's parameters with the {@code negate} flag stripped: that flag is the NOT toggle's concern,
     *  not a separate row. Cached per type. */
    private static final Map<String, String[]> POPUP_COND_PARAMS = new HashMap<>();

    /**
     * The same cached array is returned on every call for a type, so callers must not change it.
     */
    private static String[] popupConditionParams(String type) {
        return POPUP_COND_PARAMS.computeIfAbsent(type, t -> Arrays.stream(DialogSchema.conditionParams(t))
                .filter(p -> !"negate".equals(p)).toArray(String[]::new));
    }

    /** Whether a condition JSON carries {@code "negate": true}. */
    static boolean isNegated(JsonObject con) {
        // A primitive value goes through Gson's getAsBoolean. A negate value that is an object or
        // array throws instead of counting as false.
        return con.has("negate") && con.get("negate").getAsJsonPrimitive().getAsBoolean();
    }

    /** Queue one editable parameter box for the popup, colored by whether it writes a condition or an action. */
    private void popupAddParam(EditBox box, int baseY, int row, int index,
                               boolean condition, String field, boolean delay, String help) {
        box.m_94202_(condition ? 0x96E36F : 0xFBE89B);
        // The field name becomes the help subject and the help argument becomes the help type for
        // hover lookup.
        popupRows.add(new PopupRow(box, baseY,
                new ParamBind(row, index, condition, field, delay), field, help));
    }

    /** The edit boxes of the open popup, in row order. */
    private List<EditBox> popupParamBoxes() {
        List<EditBox> out = new ArrayList<>();
        for (PopupRow pr : popupRows) {
            // Screen-name and weight boxes are EditBoxes too, so they are included here alongside
            // the parameter boxes.
            if (pr.widget() instanceof EditBox box) out.add(box);
        }
        return out;
    }

    /** Queue a random-start screen-name box or its weight box, keyed by the entry it writes. */
    private void popupAddScreen(EditBox box, int baseY,
                                int row, int index, int entry, boolean weight, String help) {
        box.m_94202_(0xFBE89B);
        popupRows.add(new PopupRow(box, baseY, null,
                weight ? "weight" : "screens", help));
        // The box is kept in both lists: popupRows handles layout and focus, and popupScreenBoxes
        // records which entry and slot it writes.
        popupScreenBoxes.add(new ScreenBox(box, row, index, entry, weight));
    }

    /** A random-start {@code screens} parameter as [screen, weight] entries: an array of names or
     *  objects, or a comma-separated list with no weights. */
    static List<String[]> randomScreenEntries(JsonElement screens) {
        List<String[]> out = new ArrayList<>();
        if (screens == null) return out;
        if (screens.isJsonPrimitive()) {
            // For the string form, "a, b,,c" yields a, b and c, all with an empty weight. Blank
            // pieces are dropped.
            for (String k : screens.getAsString().split(",")) {
                String t = k.trim(); if (!t.isEmpty()) out.add(new String[] {t, ""});
            }
            return out;
        }
        if (!screens.isJsonArray()) return out;
        for (JsonElement e : screens.getAsJsonArray()) {
            // Unlike the string form, a bare array entry is trimmed but kept even when empty.
            if (e.isJsonPrimitive()) { out.add(new String[] {e.getAsString().trim(), ""}); continue; }
            // Array elements that are neither primitives nor objects are skipped.
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            // A missing weight is left as "", the same empty value the name-only forms use.
            String weight = o.has("weight") ? num(o, "weight", "") : "";
            out.add(new String[] { str(o, "screen", "").trim(), weight });
        }
        return out;
    }

}

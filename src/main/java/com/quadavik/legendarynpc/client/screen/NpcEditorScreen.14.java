package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.dialog.DialogArgs;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.RenameDialogScreenPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class NpcEditorScreen extends Screen {

    /**
     * Drag handle of one action row; hit-testing uses only the anchor button's visibility and y
     * position.
     */
    private record ActionHandle(int row, int index, Button anchor) {}

    private final GraphLayout graph = new GraphLayout();
    private final int entityId;
    private final String editingId;

    // Popup editor for the selected node.
    private String popupNode = null;
    private MultiLineEditBox popupTextBox;
    private int popupDropdownAction = -1; // index of the action whose type dropdown is open, else -1
    private final java.util.List<JsonArray> popupActions = new java.util.ArrayList<>();
    private final java.util.List<String> popupMarkers = new java.util.ArrayList<>();
    private final java.util.List<Button> popupMarkerButtons = new java.util.ArrayList<>();
    private static final String[] MARKER_CYCLE = {"", "question_mark", "exclamation_point", "blue_question_mark", "blue_exclamation_point", "remove"};
    private final java.util.List<JsonArray> popupConditions = new java.util.ArrayList<>();
    private final java.util.List<JsonArray> popupElse = new java.util.ArrayList<>(); // per-answer else actions
    private JsonArray popupOnOpenActions = new JsonArray();
    
    /**
     * Static, so the value outlives this screen instance and can reach the screen that shows the
     * reloaded graph.
     */
    private static String pendingPopupId = null; // re-open this node's popup once the graph reloads
    // id rename
    private EditBox popupRenameBox;
    // Tooltip queued for drawing on top of the popup
    private java.util.List<Component> pendingHelpTooltip = null;
    private int pendingHelpX, pendingHelpY;
    // Actual content extent (px) of the current build, so scrolling clamps to the true bottom
    private int popupContentHeight = 0;

    // Dropdown-style picker for action and condition parameter values
    private String[] valuePickerOptions = null;
    private int valuePickerX, valuePickerY, valuePickerRow = -1, valuePickerIndex = -1, valuePickerParam = -1;
    private boolean valuePickerCondition = false;
    // Drag handles of the visible action rows, for hit-testing.
    private final java.util.List<ActionHandle> popupActionHandles = new java.util.ArrayList<>();

    private static final String[][] FORMAT_BUTTONS = {
        {"l", "B", "Bold"}, {"o", "I", "Italic"}, {"n", "U", "Underline"},
        {"m", "S", "Strikethrough"}, {"k", "K", "Obfuscated"}, {"r", "R", "Reset formatting"}
    };
    private final java.util.List<Button> popupFormatButtons = new java.util.ArrayList<>();
    // Text view toggle: formatted result or raw codes.
    private boolean popupTextPreview = false;
    private Button popupPreviewToggle = null;

    /**
     * Steps the parameter to the next option, wrapping from the last back to the first. A missing
     * or unknown value counts as options[0]'s slot, so the first click on an empty field selects
     * options[1]. Options must be non-empty, since options[0] is read.
     */
    private void cycleFieldOption(int row, int index, int paramIndex, boolean condition, String[] options) {
        // Typed parameter text is written back first, or refreshPopup would discard it.
        syncActionParams();
        JsonArray arr = condition ? condRow(row) : actRow(row);
        if (index >= arr.size() || !arr.get(index).isJsonObject()) return;
        JsonObject obj = arr.get(index).getAsJsonObject();
        String type = str(obj, "type", "?");
        String[] params = condition ? popupConditionParams(type) : DialogSchema.actionParams(type);
        if (paramIndex >= params.length) return;
        String cur = str(obj, params[paramIndex], options[0]);
        int next = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(cur)) { next = (i + 1) % options.length; break; }
        }
        obj.addProperty(params[paramIndex], options[next]);
        refreshPopup();
    }

    private void openValuePicker(int row, int index, int paramIndex, boolean condition, String[] options) {
        syncActionParams();
        // cursor position in gui-scaled coordinates
        valuePickerX = (int) f_96541_.f_91067_.m_91589_() * f_96543_ / Math.max(1, f_96541_.m_91268_().m_85443_());
        valuePickerY = (int) f_96541_.f_91067_.m_91594_() * f_96544_ / Math.max(1, f_96541_.m_91268_().m_85444_());
        valuePickerOptions = options;
        valuePickerRow = row;
        valuePickerIndex = index;
        valuePickerParam = paramIndex;
        valuePickerCondition = condition;
        // Closes any open type dropdown so only one overlay is open at a time.
        popupDropdownAction = -1;
    }

    private void applyValuePicker(String value) {
        // Row, index and parameter are checked again because the list may have changed since the
        // picker opened. The picker closes even when nothing is written.
        JsonArray arr = valuePickerCondition ? condRow(valuePickerRow) : actRow(valuePickerRow);
        if (valuePickerIndex < arr.size() && arr.get(valuePickerIndex).isJsonObject()) {
            JsonObject obj = arr.get(valuePickerIndex).getAsJsonObject();
            String type = str(obj, "type", "?");
            String[] params = valuePickerCondition ? popupConditionParams(type) : DialogSchema.actionParams(type);
            if (valuePickerParam < params.length) obj.addProperty(params[valuePickerParam], value);
        }
        valuePickerOptions = null;
        refreshPopup();
    }

    private void toggleConditionNegate(int row, int index) {
        syncActionParams();
        JsonArray arr = condRow(row);
        if (index < 0 || index >= arr.size() || !arr.get(index).isJsonObject()) return;
        JsonObject obj = arr.get(index).getAsJsonObject();
        // Negation is stored only as a true flag, and clearing it removes the key rather than
        // writing false.
        if (isNegated(obj)) obj.remove("negate"); else obj.addProperty("negate", true);
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void addCondition(int row) {
        syncActionParams();
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "flag");
        condRow(row).add(obj);
        refreshPopup();
    }

    private void removeCondition(int row, int index) {
        syncActionParams();
        JsonArray arr = condRow(row);
        if (index < arr.size()) arr.remove(index);
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void setConditionType(int row, int index, String type) {
        syncActionParams();
        JsonArray arr = condRow(row);
        if (index < arr.size() && arr.get(index).isJsonObject()) {
            // The object is replaced with a bare one, so parameters of the previous type are
            // dropped.
            JsonObject obj = new JsonObject();
            obj.addProperty("type", type);
            arr.set(index, obj);
        }
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void moveActionTo(int row, int from, int to) {
        syncActionParams();
        JsonArray arr = actRow(row);
        // Out-of-range or no-op moves return early, with params already synced but no refresh.
        if (from < 0 || from >= arr.size() || to < 0 || to >= arr.size() || from == to) return;
        java.util.List<JsonElement> items = new java.util.ArrayList<>();
        for (JsonElement e : arr) items.add(e);
        JsonElement moved = items.remove(from);
        // The insert index counts after the removal, e.g. [A,B,C] moving 0 to 2 gives [B,C,A].
        items.add(to, moved);
        // rebuild in place in the new order
        while (arr.size() > 0) arr.remove(arr.size() - 1);
        for (JsonElement e : items) arr.add(e);
        popupDropdownAction = -1;
        refreshPopup();
    }

    // Drag handle under the mouse, or null.
    private ActionHandle actionHandleAt(double mouseX, double mouseY) {
        int left = popupLeft();
        // Handles sit in an 18 px column from left+8 to left+26, and each handle is 16 px tall.
        if (mouseX < left + 8 || mouseX >= left + 26) return null;
        for (ActionHandle handle : popupActionHandles) {
            Button handleButton = handle.anchor();
            if (handleButton.f_93624_ && mouseY >= handleButton.m_252907_() && mouseY < handleButton.m_252907_() + 16) return handle;
        }
        return null;
    }

    private void removeAction(int row, int actionIndex) {
        syncActionParams();
        JsonArray arr = actRow(row);
        if (actionIndex < arr.size()) arr.remove(actionIndex);
        popupDropdownAction = -1;
        refreshPopup();
    }

    private void setActionType(int row, int actionIndex, String type) {
        syncActionParams();
        JsonArray arr = actRow(row);
        if (actionIndex < arr.size() && arr.get(actionIndex).isJsonObject()) {
            JsonObject obj = arr.get(actionIndex).getAsJsonObject();
            JsonObject fresh = new JsonObject();
            fresh.addProperty("type", type);
            // Nested "do" actions survive a type change, while all other fields reset.
            if (obj.has("do")) fresh.add("do", obj.get("do"));
            arr.set(actionIndex, fresh);
        }
        popupDropdownAction = -1;
        refreshPopup();
    }

    // id rename
    private void startRename() {
        // Only one rename box at a time, and only while a node popup is open.
        if (popupNode == null || popupRenameBox != null) return;
        DialogGraphModel.DialogNode renameNode = graph.dialogNodes.get(popupNode);
        int leftW = 310;
        // The box leaves room for the badge text plus 12 px, e.g. a 40 px badge gives 310 - 52 =
        // 258 px.
        int badgeRoom = f_96547_.m_92895_(popupBadgeText(renameNode)) + 12;
        popupRenameBox = new EditBox(f_96547_, popupLeft() + 8, popupTop() + 2, leftW - badgeRoom, 14, Component.m_237113_("Screen id"));
        popupRenameBox.m_94199_(64);
        popupRenameBox.m_94144_(popupNode);
        m_142416_(popupRenameBox);
        m_7522_(popupRenameBox);
        popupRenameBox.m_93692_(true);
    }

    private void applyRename() {
        if (popupRenameBox == null || popupNode == null) return;
        String newId = popupRenameBox.m_94155_().trim();
        // The box is removed even when the new id is empty or unchanged.
        cancelRename();
        if (newId.isEmpty() || newId.equals(popupNode)) return;
        // The popup reopens under the normalized id, e.g. "My Node!" becomes "my_node_", while the
        // packet carries the trimmed text as typed.
        pendingPopupId = newId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        ModNetwork.CHANNEL.sendToServer(new RenameDialogScreenPacket(entityId, editingId, popupNode, newId));
    }

    private void cancelRename() {
        if (popupRenameBox != null) { m_169411_(popupRenameBox); popupRenameBox = null; }
    }


    /** Texture u of the icon for an answer marker, or -1 for none. */
    private static int markerIconU(String marker) {
        // "remove" and "" fall to the default and draw no icon.
        return switch (marker) {
            case "question_mark" -> 50;
            case "exclamation_point" -> 70;
            case "blue_question_mark" -> 110;
            case "blue_exclamation_point" -> 90;
            default -> -1;
        };
    }

    private static String markerLabel(String marker) {
        return switch (marker) {
            case "question_mark" -> "Question mark";
            case "exclamation_point" -> "Exclamation point";
            case "blue_question_mark" -> "Blue question mark";
            case "blue_exclamation_point" -> "Blue exclamation point";
            case "remove" -> "Remove marker";
            default -> "No marker";
        };
    }

    /** Queues the tooltip of the hovered answer marker button. */
    private void renderMarkerButtons(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < popupMarkerButtons.size(); i++) {
            Button b = popupMarkerButtons.get(i);
            if (!b.f_93624_) continue;
            // The markers list may be shorter than the buttons list, and missing entries count as
            // no marker.
            String marker = i < popupMarkers.size() ? popupMarkers.get(i) : "";
            boolean hovered = mouseX >= b.m_252754_() && mouseX < b.m_252754_() + b.m_5711_()
                && mouseY >= b.m_252907_() && mouseY < b.m_252907_() + b.m_93694_();
            if (!hovered) continue;
            java.util.List<Component> tip = new java.util.ArrayList<>();
            tip.add(Component.m_237113_("Quest marker: " + markerLabel(marker)).m_130938_(st -> st.m_178520_(0xF8C954)));
            tip.add(Component.m_237113_("Floats above the NPC head while this answer").m_130938_(st -> st.m_178520_(0xE0E0E0)));
            tip.add(Component.m_237113_("is the first available one on the start screen.").m_130938_(st -> st.m_178520_(0xE0E0E0)));
            tip.add(Component.m_237113_("Click to cycle. \"Remove\" clears an inherited marker.").m_130938_(st -> st.m_178520_(0xA0A0A0)));
            // Only one tooltip is queued per frame (the last hovered button's), to be drawn above
            // the popup.
            pendingHelpTooltip = tip;
            pendingHelpX = mouseX;
            pendingHelpY = mouseY;
        }
    }

    private void cycleAnswerMarker(int row) {
        syncPopupTexts();
        while (popupMarkers.size() <= row) popupMarkers.add("");
        String cur = popupMarkers.get(row);
        int idx = 0;
        for (int i = 0; i < MARKER_CYCLE.length; i++) if (MARKER_CYCLE[i].equals(cur)) { idx = i; break; }
        popupMarkers.set(row, MARKER_CYCLE[(idx + 1) % MARKER_CYCLE.length]);
    }

    /** Rebuilds the node's answers, actions, conditions, flags and outgoing edges from the popup
     * state, adding placeholder nodes for missing targets. */
    private void refreshNodeFromPopup(DialogGraphModel.DialogNode node, java.util.List<String> answers) {
        node.answerActions.clear();
        node.answerConditions.clear();
        node.answerElse.clear();
        node.answerMarkers.clear();
        // Markers are sized to the answer count, and extra popup entries are dropped.
        for (int i = 0; i < answers.size(); i++) node.answerMarkers.add(i < popupMarkers.size() ? popupMarkers.get(i) : "");
        node.flagRefs.clear();
        node.actionRefs.clear();
        node.conditionRefs.clear();
        node.actionLines.clear();
        node.conditionLines.clear();
        node.answers.clear();
        for (int i = 0; i < answers.size(); i++) {
            // Deep copies keep later popup edits out of the node until the next rebuild.
            JsonArray acts = i < popupActions.size() ? popupActions.get(i).deepCopy() : new JsonArray();
            JsonArray conds = i < popupConditions.size() ? popupConditions.get(i).deepCopy() : new JsonArray();
            node.answerActions.add(acts);
            node.answerConditions.add(conds);
            node.answerElse.add(i < popupElse.size() ? popupElse.get(i).deepCopy() : new JsonArray());
            String open = DialogSummary.findOpenTarget(acts);
            node.answers.add(new DialogGraphModel.AnswerRef(answers.get(i), open));
            int answerNum = i + 1;
            DialogSummary.collectFlags(acts, node.flagRefs, answerNum);
            java.util.List<String> actLines = new java.util.ArrayList<>();
            DialogSummary.formatActions(acts, actLines, "");
            for (String line : actLines) node.actionRefs.add(new DialogGraphModel.ActionRef(answerNum, line));
            DialogSummary.summarize(acts, node.actionLines, answerNum + ". ");
            java.util.List<String> condLines = new java.util.ArrayList<>();
            DialogSummary.formatConditions(conds, condLines, "");
            for (String line : condLines) node.conditionRefs.add(new DialogGraphModel.ConditionRef(answerNum, line));
            DialogSummary.summarize(conds, node.conditionLines, answerNum + ". ");
        }
        node.hasActions = !node.actionRefs.isEmpty();
        node.hasConditions = !node.conditionRefs.isEmpty();
        node.hasFlags = !node.flagRefs.isEmpty();
        // recompute this node's outgoing edges and missing targets
        for (int i = graph.dialogEdges.size() - 1; i >= 0; i--) {
            if (graph.dialogEdges.get(i).from().equals(node.id)) {
                graph.dialogEdges.remove(i);
                if (i < graph.edgeAnswerNums.size()) graph.edgeAnswerNums.remove(i);
            }
        }
        for (int i = 0; i < node.answers.size(); i++) {
            String open = node.answers.get(i).open();
            if (open == null || open.isEmpty()) continue;
            // Targets not in the graph get a placeholder node 70 px below the source, one level
            // deeper.
            if (!graph.dialogNodes.containsKey(open)) {
                DialogGraphModel.DialogNode ghost = new DialogGraphModel.DialogNode(open, "(missing)");
                ghost.missing = true;
                ghost.x = node.x;
                ghost.y = node.y + 30 + 40;
                graph.dialogNodes.put(open, ghost);
                graph.nodeDepths.put(open, graph.nodeDepths.getOrDefault(node.id, 0) + 1);
            }
            // An edge is conditional when its answer has at least one condition.
            boolean conditional = i < popupConditions.size() && popupConditions.get(i).size() > 0;
            graph.dialogEdges.add(new DialogGraphModel.DialogEdge(node.id, open, conditional));
            graph.edgeAnswerNums.add(i + 1);
        }
        // Hues and routes are recomputed only after every outgoing edge of this node is in place.
        graph.computeEdgeHues();
        graph.routeEdges();
    }

    /**
     * E.g. popupTop 40 gives a view top of 140.
     */
    private int popupViewTop() { return popupTop() + 18 + 56 + 26; }

    // Applies the & colour codes, treating null as empty.
    private static String fmt(String text) {
        return DialogArgs.colors(text == null ? "" : text);
    }

    // Row of formatting, colour and preview-toggle buttons.
    private void addFormatToolbar(int x, int y) {
        int bx = x;
        for (String[] fmt : FORMAT_BUTTONS) {
            String code = fmt[0];
            net.minecraft.network.chat.Component label = net.minecraft.network.chat.Component.m_237113_(fmt[1]);
            // The reset button keeps a plain label, and the others preview their own format.
            if (!"r".equals(code)) label = label.m_6881_().m_130940_(net.minecraft.ChatFormatting.m_126645_(code.charAt(0)));
            Button b = m_142416_(Button.m_253074_(label, btn -> applyFormat(code))
                .m_252987_(bx, y, 14, 12).m_253136_());
            b.m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_(fmt[2] + " (&" + code + ")")));
            popupFormatButtons.add(b);
            bx += 15;
        }
        // Vanilla color row: the 16 named colors.
        bx += 4;
        // Ids 0 to 15 are the 16 named colours. A null lookup is skipped without leaving a gap.
        for (int i = 0; i < 16; i++) {
            net.minecraft.ChatFormatting color = net.minecraft.ChatFormatting.m_126647_(i);
            if (color == null) continue;
            String code = String.valueOf(color.m_178510_());
            Button b = m_142416_(Button.m_253074_(net.minecraft.network.chat.Component.m_237113_("#").m_130940_(color), btn -> applyFormat(code))
                .m_252987_(bx, y, 10, 12).m_253136_());
            b.m_257544_(Tooltip.m_257550_(net.minecraft.network.chat.Component.m_237113_(color.m_126666_() + " (&" + code + ")")));
            popupFormatButtons.add(b);
            bx += 10;
        }
        bx += 4;
        int toggleW = 20;
        // The label always reflects the new mode, unflashed.
        popupPreviewToggle = m_142416_(Button.m_253074_(toggleLabel(false), btn -> {
                popupTextPreview = !popupTextPreview;
                btn.m_93666_(toggleLabel(false));
                applyTextPreviewState();
            })
            .m_252987_(bx, y, toggleW, 12).m_253136_());
        popupPreviewToggle.m_257544_(Tooltip.m_257550_(
            net.minecraft.network.chat.Component.m_237113_("Toggle between the formatted result (read only) and the raw codes")));
        popupFormatButtons.add(popupPreviewToggle);
    }

    /** Toggle label for the current mode, shown in red when flash is set. */
    private net.minecraft.network.chat.Component toggleLabel(boolean flash) {
        net.minecraft.network.chat.Component c = net.minecraft.network.chat.Component.m_237113_(popupTextPreview ? "Aa" : "&x");
        return flash ? c.m_6881_().m_130940_(net.minecraft.ChatFormatting.RED) : c;
    }

    /** Shows and enables the text box only in edit mode on a non-silent node, and takes its focus
     * away otherwise. */
    private void applyTextPreviewState() {
        if (popupTextBox == null) return;
        DialogGraphModel.DialogNode n = popupNode == null ? null : graph.dialogNodes.get(popupNode);
        boolean silent = n != null && n.silent;
        popupTextBox.f_93624_ = !silent && !popupTextPreview;
        // Active follows visible, and focus is dropped so keystrokes don't reach a hidden box.
        popupTextBox.f_93623_ = popupTextBox.f_93624_;
        if (popupTextBox.f_93624_) {
            m_7522_(popupTextBox);
        } else if (m_7222_() == popupTextBox) {
            m_7522_(null);
        }
    }

    /** True while the mouse is over the node text area in preview mode. */
    private boolean overPopupTextArea(double mx, double my) {
        if (popupNode == null || popupTextBox == null || !popupTextPreview) return false;
        int x = popupLeft(), y = popupTop();
        // Matches the text box area: x+8 to x+322 and y+18 to y+74.
        return mx >= x + 8 && mx < x + 330 - 8 && my >= y + 18 && my < y + 18 + 56;
    }

    /** Wraps the current selection of the text box in the given format code. */
    private void applyFormat(String code) {
        if (!(popupTextBox instanceof com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox box)) return;
        // Reset inserts only "&r" before the selection, with nothing after it.
        if ("r".equals(code)) box.wrapSelection("&r", "");
        else box.wrapSelection("&" + code, "&r");
        // give focus back to the text box
        m_7522_(popupTextBox);
    }

    private int popupViewBottom() {
        return popupTop() + popupHeight() - 56;
    }

    private int popupMaxScrollPx() {
        // Never negative. E.g. content 300 px in a 200 px view gives 300 - 198 = 102 px of scroll.
        return Math.max(0, popupContentHeight - (popupViewBottom() - popupViewTop() - 2));
    }

    /** Button width big enough to show the longest option, like a dropdown. */
    private int optionButtonWidth(String param, String[] options) {
        int w = 0;
        for (String o : options) w = Math.max(w, f_96547_.m_92895_(param + ": " + o));
        // Clamped between 70 and 254 px, including 12 px of padding.
        return Math.min(254, Math.max(70, w + 12));
    }

    // Rows taken by the on-open actions section.
    private int onOpenSectionRows() {
        // 32 px base plus each action block's height, rounded up to 22 px rows, e.g. 32 + 40 = 72
        // px gives 4 rows. Non-object entries are sized as type "?".
        int px = 32;
        for (int i = 0; i < popupOnOpenActions.size(); i++) px += actionBlockHeight(popupOnOpenActions.get(i),
            popupOnOpenActions.get(i).isJsonObject() ? str(popupOnOpenActions.get(i).getAsJsonObject(), "type", "?") : "?");
        return (int) Math.ceil(px / 22.0);
    }
}

package com.quadavik.legendarynpc.client.screen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.network.EditDialogScreenPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class NpcEditorScreen extends Screen {

    private final GraphLayout graph = new GraphLayout();
    private final int entityId;
    private final String editingId;
    private String graphNotice = "";
    private long graphNoticeTime = 0L;

    private static String pendingPopupId = null;
    private String popupNode = null;
    private MultiLineEditBox popupTextBox;
    private final List<EditBox> popupAnswerBoxes = new ArrayList<>();
    private final List<Integer> popupAnswerOrig = new ArrayList<>();
    private final List<Button> popupRemoveButtons = new ArrayList<>();
    private final List<Button> popupActionButtons = new ArrayList<>();
    private final List<Button> popupConditionButtons = new ArrayList<>();
    private Button popupAddButton;
    private int popupExpandedRow = -1;
    private int popupDropdownAction = -1;
    private final List<JsonArray> popupActions = new ArrayList<>();
    private final List<String> popupMarkers = new ArrayList<>();
    private final List<Button> popupMarkerButtons = new ArrayList<>();
    private final List<JsonArray> popupConditions = new ArrayList<>();
    private final List<JsonArray> popupElse = new ArrayList<>();
    private boolean popupDropdownElse = false;
    private JsonArray popupEntryConditions = new JsonArray();
    private boolean popupDropdownEntry = false;
    private JsonArray popupOnOpenActions = new JsonArray();
    private boolean popupDropdownOnOpen = false;
    private int popupDropdownKind = 0; 
    private EditBox popupRenameBox;

    private final List<PopupRow> popupRows = new ArrayList<>();

    private final List<ScreenBox> popupScreenBoxes = new ArrayList<>();
    private final List<Button> popupActionRowButtons = new ArrayList<>();

    private float popupScrollTarget = 0;
    private float popupScrollSmooth = 0;
    private final List<String> popupTexts = new ArrayList<>();

    private Button popupSaveButton;
    private Button popupCancelButton;

    private final List<ActionHandle> popupActionHandles = new ArrayList<>();
    private final List<Button> popupFormatButtons = new ArrayList<>();
    private Button popupPreviewToggle = null;

    // Links an action row's type button to the answer row and action index it belongs to.
    private record ActionHandle(int row, int index, Button anchor) {}

    private int renderActionRows(JsonArray acts, int row, int x, int ay, boolean elseKind) {
        for (int ai = 0; ai < acts.size(); ai++) {
            // A non-object entry is treated as an empty object, so it shows type "?" with empty
            // fields.
            JsonObject obj = acts.get(ai).isJsonObject() ? acts.get(ai).getAsJsonObject() : new JsonObject();
            String type = str(obj, "type", "?");
            // These are copies of the loop indexes, so the button callbacks capture fixed values.
            int actIdx = ai;
            Button typeBtn = m_142416_(Button.m_253074_(
                    elseKind ? elseText("else: " + type) : actionText(type),
                    b -> {
                        // Pressing the open action's type button again closes the dropdown. A
                        // press counts as the same only if the index, the action kind and the else
                        // side all match.
                        boolean same = popupDropdownAction == actIdx && popupDropdownKind == 0
                                && popupDropdownElse == elseKind;
                        popupDropdownKind = 0;
                        popupDropdownEntry = false;
                        popupDropdownOnOpen = false;
                        popupDropdownElse = elseKind;
                        popupDropdownAction = same ? -1 : actIdx;
                    }).m_252987_(x + 30, ay, 96, 16).m_253136_());
            popupActionRowButtons.add(typeBtn);
            popupAdd(typeBtn, ay);
            Button del = m_142416_(Button.m_253074_(Component.m_237113_("x"), b -> removeAction(row, actIdx))
                    .m_252987_(x + 330 - 26, ay, 16, 16).m_253136_());
            popupActionRowButtons.add(del);
            popupAdd(del, ay);
            popupActionHandles.add(new ActionHandle(row, actIdx, typeBtn));
            Button timerLbl = m_142416_(Button.m_253074_(Component.m_237113_("timer"), b -> {})
                    .m_252987_(x + 130, ay, 40, 16).m_253136_());
            // This button only labels the delay box; its press does nothing.
            timerLbl.f_93623_ = false;
            popupActionRowButtons.add(timerLbl);
            popupAdd(timerLbl, ay);
            EditBox delayBox = new EditBox(f_96547_, x + 173, ay + 1, 44, 14,
                    Component.m_237113_("delay"));
            // Delays are limited to 6 characters; free-text parameters are limited to 2048.
            delayBox.m_94199_(6);
            delayBox.m_94144_(num(obj, "delay", ""));
            delayBox.m_257771_(Component.m_237113_("0"));
            m_142416_(delayBox);
            popupAddParam(delayBox, ay + 1, row, ai, false, "delay", true, type);
            ay += 18;
            if (type.equals("open_random")) {
                ay = renderRandomScreens(obj, type, x, ay, row, ai);
            }
            String[] params = DialogSchema.actionParams(type);
            for (int pi = 0; pi < params.length; pi++) {
                String[] opts = DialogSchema.fieldOptions(params[pi], type);
                if (opts != null) {
                    // These locals are fixed copies that the cycle callback captures.
                    int optRow = row, optIdx = ai, optParam = pi;
                    String[] optValues = opts;
                    String current = str(obj, params[pi], opts[0]);
                    Button cycle = m_142416_(Button.m_253074_(actionText(params[pi] + ": " + current),
                                    b -> {
                                        // With more than three choices a picker opens; with fewer,
                                        // each press cycles to the next value.
                                        if (optValues.length > 3) openValuePicker(optRow, optIdx, optParam, false, optValues);
                                        else cycleFieldOption(optRow, optIdx, optParam, false, optValues);
                                    })
                            .m_252987_(x + 30, ay, optionButtonWidth(params[pi], opts), 14).m_253136_());
                    popupActionRowButtons.add(cycle);
                    popupAdd(cycle, ay, params[pi], type);
                    ay += 16;
                } else {
                    EditBox pb = new EditBox(f_96547_, x + 30, ay, 254, 14,
                            Component.m_237113_(params[pi]));
                    pb.m_94199_(2048);
                    pb.m_94144_(str(obj, params[pi], ""));
                    pb.m_257771_(Component.m_237113_(params[pi]));
                    m_142416_(pb);
                    popupAddParam(pb, ay, row, ai, false, params[pi], false, type);
                    ay += 16;
                }
            }
        }
        return ay;
    }

    private int actionBlockHeight(JsonElement element, String type) {
        // An action takes an 18 px header plus 16 px per parameter, so two parameters give 50 px.
        // open_random adds 16 px per screen entry plus one extra line.
        int px = 18 + DialogSchema.actionParams(type).length * 16;
        if (type.equals("open_random") && element.isJsonObject()) {
            px += (randomScreenEntries(element.getAsJsonObject().get("screens")).size() + 1) * 16;
        }
        return px;
    }

    private int entrySectionRows() {
        DialogGraphModel.DialogNode n = popupNode == null ? null : graph.dialogNodes.get(popupNode);
        if (n == null || !n.entry) return 0;
        int px = 36;
        for (int i = 0; i < popupEntryConditions.size(); i++) {
            String type = popupEntryConditions.get(i).isJsonObject()
                    ? str(popupEntryConditions.get(i).getAsJsonObject(), "type", "?") : "?";
            px += 18 + popupConditionParams(type).length * 16;
        }
        // This turns the pixel height into 22-pixel rows, rounded up. With no conditions, 36 px
        // gives 2 rows. One condition with one parameter gives 36+18+16 = 70 px, which is 4 rows.
        return (int) Math.ceil(px / 22.0);
    }

    private int popupExpandedExtraRows() {
        if (popupExpandedRow < 0 || popupExpandedRow >= popupActions.size()) return 0;
        JsonArray acts = popupActions.get(popupExpandedRow);
        int px = 20;
        for (int i = 0; i < acts.size(); i++) {
            String type = acts.get(i).isJsonObject()
                    ? str(acts.get(i).getAsJsonObject(), "type", "?") : "?";
            px += actionBlockHeight(acts.get(i), type);
        }
        if (popupExpandedRow < popupElse.size()) {
            JsonArray elses = popupElse.get(popupExpandedRow);
            for (int i = 0; i < elses.size(); i++) {
                String type = elses.get(i).isJsonObject()
                        ? str(elses.get(i).getAsJsonObject(), "type", "?") : "?";
                px += actionBlockHeight(elses.get(i), type);
            }
        }
        if (popupExpandedRow < popupConditions.size()) {
            JsonArray conds = popupConditions.get(popupExpandedRow);
            for (int i = 0; i < conds.size(); i++) {
                String type = conds.get(i).isJsonObject()
                        ? str(conds.get(i).getAsJsonObject(), "type", "?") : "?";
                px += 18 + popupConditionParams(type).length * 16;
            }
        }
        return (int) Math.ceil(px / 22.0);
    }

    private void tickPopupScroll() {
        // The target is clamped to [0, popupMaxScrollPx()] before easing, so a shrinking popup
        // cannot leave it out of range.
        popupScrollTarget = Math.max(0, Math.min(popupMaxScrollPx(), popupScrollTarget));
        float delta = popupScrollTarget - popupScrollSmooth;
        // Within 0.4 px the position snaps to the target, which stops an endless approach.
        // Otherwise it eases toward the target by a factor capped at 1, so one step never
        // overshoots.
        if (Math.abs(delta) < 0.4f) popupScrollSmooth = popupScrollTarget;
        else popupScrollSmooth += delta * Math.min(1.0f, this.f_96541_.m_91297_() * 0.5f);
    }

    private int popupHandleRowAt(double mouseX, double mouseY) {
        int x = popupLeft();
        // Only the 12-pixel grip column at x+8 to x+20 starts a drag. Hidden boxes are skipped,
        // and each row is hit-tested over 18 px from its box's top.
        if (mouseX < x + 8 || mouseX >= x + 20) return -1;
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            EditBox box = popupAnswerBoxes.get(slot);
            if (!box.f_93624_) continue;
            if (mouseY >= box.m_252907_() && mouseY < box.m_252907_() + 18) return slot;
        }
        return -1;
    }

    /**
     * Every per-answer list is reordered the same way so that an answer keeps its actions, marker,
     * conditions and else actions. A list too short for either index is left as it is.
     */
    private void movePopupAnswer(int from, int to) {
        if (from == to || from < 0 || to < 0) return;
        List<String> texts = currentPopupTexts();
        // This is a copy, so popupAnswerOrig only changes through what rebuildPopupWidgets
        // receives.
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        if (from >= texts.size() || to >= texts.size()) return;
        String text = popupTextBox.m_239249_();
        // Removing at from, then inserting at to, yields the correct final slot in both
        // directions.
        texts.add(to, texts.remove(from));
        orig.add(to, orig.remove(from));
        if (from < popupActions.size() && to < popupActions.size()) {
            popupActions.add(to, popupActions.remove(from));
            if (from < popupMarkers.size() && to < popupMarkers.size()) {
                popupMarkers.add(to, popupMarkers.remove(from));
            }
        }
        if (from < popupConditions.size() && to < popupConditions.size()) popupConditions.add(to, popupConditions.remove(from));
        if (from < popupElse.size() && to < popupElse.size()) popupElse.add(to, popupElse.remove(from));
        // An expanded row follows the answer being moved.
        if (popupExpandedRow == from) popupExpandedRow = to;
        rebuildPopupWidgets(text, texts, orig);
    }

    private void syncPopupTexts() {
        for (int slot = 0; slot < popupAnswerBoxes.size(); slot++) {
            // Only slots that already have a stored text are updated. Extra boxes are ignored.
            if (slot < popupTexts.size()) popupTexts.set(slot, popupAnswerBoxes.get(slot).m_94155_());
        }
    }

    private List<String> currentPopupTexts() {
        syncPopupTexts();
        return new ArrayList<>(popupTexts);
    }

    private void addPopupAnswer() {
        syncActionParams();
        String text = popupTextBox.m_239249_();
        List<String> texts = currentPopupTexts();
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        // An original index of -1 marks an answer with no earlier counterpart. On save it gets an
        // empty open target. Every per-answer list gets an entry here so all of them stay the same
        // length.
        texts.add("New answer"); orig.add(-1); popupActions.add(new JsonArray()); popupMarkers.add(""); popupConditions.add(new JsonArray());
        popupElse.add(new JsonArray());
        rebuildPopupWidgets(text, texts, orig);
    }

    private void removePopupAnswer(int row) {
        syncActionParams();
        String text = popupTextBox.m_239249_();
        List<String> texts = currentPopupTexts();
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        // An out-of-range row leaves the answers unchanged, although parameters have already been
        // synced.
        if (row < 0 || row >= texts.size()) return;
        texts.remove(row); orig.remove(row);
        if (row < popupActions.size()) popupActions.remove(row);
        if (row < popupMarkers.size()) popupMarkers.remove(row);
        if (row < popupConditions.size()) popupConditions.remove(row);
        if (row < popupElse.size()) popupElse.remove(row);
        // Removing the expanded row collapses it.
        if (popupExpandedRow == row) popupExpandedRow = -1;
        rebuildPopupWidgets(text, texts, orig);
    }

    private void saveEditPopup() {
        DialogGraphModel.DialogNode node = popupNode == null ? null : graph.dialogNodes.get(popupNode);
        if (node == null || popupTextBox == null) return;
        String text = popupTextBox.m_239249_();
        List<String> answers = currentPopupTexts();
        List<Integer> orig = new ArrayList<>(popupAnswerOrig);
        // Action parameters are synced before the JSON is built, so values still sitting in edit
        // boxes reach the packet.
        syncActionParams();
        for (JsonArray acts : popupActions) cleanRandomScreens(acts);
        for (JsonArray acts : popupElse) cleanRandomScreens(acts);
        cleanRandomScreens(popupOnOpenActions);
        List<String> actionJson = new ArrayList<>(), conditionJson = new ArrayList<>(), elseJson = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) {
            actionJson.add(i < popupActions.size() ? popupActions.get(i).toString() : "[]");
            conditionJson.add(i < popupConditions.size() ? popupConditions.get(i).toString() : "[]");
            // Else actions are sent only for answers that have at least one condition. Otherwise
            // "[]" goes out whatever the else list holds.
            boolean hasCond = i < popupConditions.size() && popupConditions.get(i).size() > 0;
            elseJson.add(hasCond && i < popupElse.size() ? popupElse.get(i).toString() : "[]");
        }
        // Only entry nodes send their entry conditions. Other nodes send an empty string, not
        // "[]".
        String entryCondJson = node.entry ? popupEntryConditions.toString() : "";
        List<String> markers = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) markers.add(i < popupMarkers.size() ? popupMarkers.get(i) : "");
        EditDialogScreenPacket savePacket = new EditDialogScreenPacket(editingId, popupNode, text, orig, answers, actionJson,
                conditionJson, entryCondJson, popupOnOpenActions.toString(), markers, elseJson);
        savePacket.entityId = entityId;
        String renameTo = popupRenameBox == null ? "" : popupRenameBox.m_94155_().trim();
        if (!renameTo.isEmpty() && !renameTo.equals(popupNode)) {
            savePacket.renameTo = renameTo;
            // The new id is lowercased and every character outside a-z, 0-9, '_' and '-' becomes
            // '_', so "My Node!" becomes "my_node_". The field is static, so the value outlives
            // this screen instance.
            pendingPopupId = renameTo.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        }
        cancelRename();
        ModNetwork.CHANNEL.sendToServer(savePacket);
        // Deep copies keep later popup edits from changing the node's stored state.
        node.onOpenActions = popupOnOpenActions.deepCopy();
        if (node.entry) {
            node.entryConditions = popupEntryConditions.deepCopy();
            node.startConditionLines.clear();
            if (!popupEntryConditions.isEmpty()) DialogSummary.formatConditions(popupEntryConditions, node.startConditionLines, "");
        }
        node.fullText = text;
        // Text longer than 25 characters is cut to 25 and gets "..", so 30 characters show as 27.
        node.preview = text.length() > 25 ? text.substring(0, 25) + ".." : text;
        List<DialogGraphModel.AnswerRef> updated = new ArrayList<>();
        for (int i = 0; i < answers.size(); i++) {
            int o = orig.get(i);
            // The link target is carried over from the answer at the original index. New answers
            // (-1) and stale indexes fall back to an empty target.
            String open = (o >= 0 && o < node.answers.size()) ? node.answers.get(o).open() : "";
            updated.add(new DialogGraphModel.AnswerRef(answers.get(i), open));
        }
        node.answers.clear(); node.answers.addAll(updated);
        refreshNodeFromPopup(node, answers);
        // Once saved, each row is its own original, so a second save maps row i straight to answer
        // i.
        for (int i = 0; i < popupAnswerOrig.size(); i++) popupAnswerOrig.set(i, i);
        graphNotice = "Saved '" + (renameTo.isEmpty() ? popupNode : renameTo) + "'";
        graphNoticeTime = System.currentTimeMillis();
    }

    /**
     * Removes every popup widget and clears the row records and original indexes, so a rebuild
     * starts from empty lists.
     */
    private void clearPopupWidgets() {
        if (popupTextBox != null) m_169411_(popupTextBox);
        for (Button b : popupFormatButtons) m_169411_(b);
        popupFormatButtons.clear(); popupPreviewToggle = null;
        for (EditBox box : popupAnswerBoxes) m_169411_(box);
        popupAnswerBoxes.clear();
        for (Button b : popupMarkerButtons) m_169411_(b);
        popupMarkerButtons.clear();
        for (Button button : popupRemoveButtons) m_169411_(button);
        popupRemoveButtons.clear();
        for (Button button : popupActionButtons) m_169411_(button);
        popupActionButtons.clear();
        for (Button button : popupConditionButtons) m_169411_(button);
        popupConditionButtons.clear();
        for (Button button : popupActionRowButtons) m_169411_(button);
        popupActionRowButtons.clear(); popupActionHandles.clear();
        for (EditBox box : popupParamBoxes()) m_169411_(box);
        popupRows.clear(); popupScreenBoxes.clear(); popupAnswerOrig.clear();
        if (popupAddButton != null) m_169411_(popupAddButton);
        if (popupSaveButton != null) m_169411_(popupSaveButton);
        if (popupCancelButton != null) m_169411_(popupCancelButton);
        popupTextBox = null; popupAddButton = null; popupSaveButton = null; popupCancelButton = null;
    }

    private void restoreEditPopup() {
        if (popupNode == null) return;
        cancelRename();
        // The popup closes if its widgets are gone or the node has left the graph.
        if (popupTextBox == null || !graph.dialogNodes.containsKey(popupNode)) {
            closeEditPopup();
            return;
        }
        syncActionParams();
        // The scroll position is saved around refreshPopup so the rebuilt popup opens at the same
        // place.
        float scrollTarget = popupScrollTarget, scrollSmooth = popupScrollSmooth;
        refreshPopup();
        popupScrollTarget = scrollTarget;
        popupScrollSmooth = scrollSmooth;
    }

    private void closeEditPopup() {
        cancelRename();
        clearPopupWidgets();
        popupNode = null;
    }

}

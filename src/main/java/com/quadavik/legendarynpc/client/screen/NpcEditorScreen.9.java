package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.dialog.FlagScope;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class NpcEditorScreen extends Screen {
    // ------------------ fields ------------------

    private final GraphLayout graph = new GraphLayout();

    private static final Gson GSON = new Gson();

    private boolean hasDialog = false;

    private String popupNode = null;

    private int popupDropdownAction = -1;

    private final List<PopupRow> popupRows = new ArrayList<>();

    private final List<Button> popupActionRowButtons = new ArrayList<>();

    /**
     * A sorted map, so flag suggestions come out in alphabetical order and the cap of 6 keeps the
     * first six names.
     */
    private final TreeMap<String, Boolean> knownFlags = new TreeMap<>();

    private String graphSearchQuery = "";

    private String[] valuePickerOptions = null;

    // ------------------ types ------------------

    private record ParamBind(int row, int index, boolean condition, String field, boolean delay) {
    }

    private record PopupRow(AbstractWidget widget, int baseY, ParamBind bind,
                            String helpParam, String helpType) {
    }

    // ------------------ random screens ------------------

    private int renderRandomScreens(JsonObject action, String type, int left, int py, int row, int index) {
        List<String[]> entries = randomScreenEntries(action.get("screens"));
        int idW = 198;
        for (int i = 0; i < entries.size(); i++) {
            // The lambda needs an effectively final copy, so each delete button removes its own
            // slot.
            final int s = i;

            EditBox screenBox = new EditBox(this.f_96547_, left + 30, py, idW, 14,
                    Component.m_237113_("screen"));
            screenBox.m_94199_(256);
            screenBox.m_94144_(entries.get(i)[0]);
            screenBox.m_257771_(Component.m_237113_("dialog id"));
            m_142416_(screenBox);
            popupAddScreen(screenBox, py, row, index, s, false, type);

            // The weight box starts at left + 232 and is 32px wide. The delete button at left +
            // 268 leaves a 4px gap.
            EditBox weightBox = new EditBox(this.f_96547_, left + 30 + idW + 4, py, 32, 14,
                    Component.m_237113_("weight"));
            weightBox.m_94199_(4);
            weightBox.m_94144_(entries.get(i)[1]);
            weightBox.m_257771_(Component.m_237113_("1"));
            m_142416_(weightBox);
            popupAddScreen(weightBox, py, row, index, s, true, type);

            Button del = m_142416_(Button.m_253074_(Component.m_237113_("x"),
                    (b) -> this.removeRandomScreen(row, index, s)).m_252987_(left + 30 + idW + 40, py, 14, 14).m_253136_());
            this.popupActionRowButtons.add(del);
            this.popupAdd(del, py);
            // Rows are 16px apart, so 14px widgets leave a 2px gap.
            py += 16;
        }

        Button addBtn = m_142416_(Button.m_253074_(actionText("+ add dialog"),
                (b) -> this.addRandomScreen(row, index)).m_252987_(left + 30, py, 90, 14).m_253136_());
        this.popupActionRowButtons.add(addBtn);
        this.popupAdd(addBtn, py, "screens", type);
        // Returns the y below the add button, so the caller keeps laying out from there.
        return py + 16;
    }

    private void addRandomScreen(int row, int index) {
        // Syncs before the action JSON is read and changed, ahead of refreshPopup rebuilding the
        // rows from it.
        this.syncActionParams();
        JsonArray acts = this.actRow(row);
        // The row and index come from when the button was made and may no longer match the array,
        // so anything out of range or not an object is ignored.
        if (index >= acts.size() || !acts.get(index).isJsonObject()) {
            return;
        }
        JsonObject action = acts.get(index).getAsJsonObject();
        JsonArray arr = action.has("screens") && action.get("screens").isJsonArray()
                ? action.getAsJsonArray("screens") : new JsonArray();
        // A "screens" value that is missing or not an array is replaced by a new array holding the
        // parsed entries as plain ids.
        if (!action.has("screens") || !action.get("screens").isJsonArray()) {
            for (String[] e : randomScreenEntries(action.get("screens"))) {
                arr.add(e[0]);
            }
        }
        // The new slot starts as a blank id.
        arr.add("");
        action.add("screens", arr);
        this.refreshPopup();
    }

    private void removeRandomScreen(int row, int index, int slot) {
        this.syncActionParams();
        JsonArray acts = this.actRow(row);
        if (index >= acts.size() || !acts.get(index).isJsonObject()) {
            return;
        }
        JsonObject action = acts.get(index).getAsJsonObject();
        List<String[]> entries = randomScreenEntries(action.get("screens"));
        if (slot < 0 || slot >= entries.size()) {
            return;
        }
        // Later slots move down by one. screensArray rewrites the whole list, so the remaining
        // weights are normalised as well.
        entries.remove(slot);
        action.add("screens", screensArray(entries));
        this.refreshPopup();
    }

    /**
     * A weight of 1 is written as a bare id string; any other weight becomes {"screen", "weight"}.
     * An empty or unparseable weight, including one too large for an int, counts as 1. Example:
     * ["a", "2"] gives {"screen":"a","weight":2}, and ["b", ""] gives "b".
     */
    private static JsonArray screensArray(List<String[]> entries) {
        JsonArray arr = new JsonArray();
        for (String[] e : entries) {
            int weight = 1;
            if (!e[1].isEmpty()) {
                try {
                    weight = Integer.parseInt(e[1]);
                } catch (NumberFormatException ignored) {
                }
            }
            if (weight == 1) {
                arr.add(e[0]);
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("screen", e[0]);
            o.addProperty("weight", weight);
            arr.add(o);
        }
        return arr;
    }

    // ------------------ badge + flag memory ------------------

    private String popupBadgeText(DialogGraphModel.DialogNode d) {
        if (d == null) {
            return "DIALOG";
        }
        // Silent takes precedence over entry, the same as in popupBadgeColor. The two methods must
        // stay in step.
        if (d.silent) {
            return "NO DIALOG";
        }
        return d.entry ? "ENTRY DIALOG" : "DIALOG";
    }

    private int popupBadgeColor(DialogGraphModel.DialogNode d) {
        if (d == null) {
            return -7697771;
        }
        if (d.silent) {
            return -1531075;
        }
        return d.entry ? -10044570 : -7697771;
    }

    /** Remembers every flag name in the dialog JSON and whether any use of it has player scope. */
    private void collectFlagNames(JsonElement el) {
        if (el == null) {
            return;
        }

        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) {
                this.collectFlagNames(e);
            }
            return;
        }
        if (!el.isJsonObject()) {
            return;
        }

        JsonObject o = el.getAsJsonObject();
        String name = str(o, "flag", "").trim();
        // Names starting with "__" are never offered as suggestions.
        if (!name.isEmpty() && !name.startsWith("__")) {
            boolean player = FlagScope.isPlayerKeyword(str(o, "scope", ""));
            Boolean prev = this.knownFlags.get(name);
            // Player scope is sticky. Once any use of a name has player scope, later uses without
            // it keep it true.
            this.knownFlags.put(name, (prev != null && prev) || player);
        }
        // The walk continues into the object's own values, so a nested flag inside an object that
        // itself has a flag is also found.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            this.collectFlagNames(e.getValue());
        }
    }

    private List<String> flagSuggestions(String q) {
        List<String> out = new ArrayList<>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (String name : this.knownFlags.keySet()) {
            // A name equal to the typed text, ignoring case, is left out, so the list empties once
            // the box already holds a complete name. An empty query lists the first six names.
            if (name.equalsIgnoreCase(needle)) {
                continue;
            }

            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }

            out.add(name);
            if (out.size() >= 6) {
                break;
            }
        }
        return out;
    }

    /** The editor's focused text param box bound to {@code field}, or null. */
    private EditBox focusedParamBox(String field) {
        // Gives no box while the popup is closed, a dropdown is open (-1 means none) or a value
        // picker is shown, so suggestion lists never draw over those.
        if (this.popupNode == null || this.popupDropdownAction >= 0 || this.valuePickerOptions != null) {
            return null;
        }

        for (PopupRow row : this.popupRows) {
            ParamBind bind = row.bind();
            if (bind != null && field.equals(bind.field())
                    && row.widget() instanceof EditBox box && box.f_93624_ && box.m_93696_()) {
                return box;
            }
        }
        return null;
    }

    private EditBox focusedFlagBox() {
        return this.focusedParamBox("flag");
    }

    private EditBox focusedBoardBox() {
        return this.focusedParamBox("board");
    }

    /** Focused sound param box, or null. */
    private EditBox focusedSoundBox() {
        return this.focusedParamBox("sound");
    }

    private static List<String> soundIds = null;

    /** Sound ids from the resource manager and the Forge registry, built once. */
    private static List<String> soundIds() {
        // Built once and kept for the rest of the run, so sounds registered later never appear.
        // The TreeSet sorts the ids and drops those listed by both sources.
        if (soundIds == null) {
            TreeSet<String> all = new TreeSet<>();

            try {
                for (ResourceLocation id : Minecraft.m_91087_().m_91106_().m_120354_()) {
                    all.add(id.toString());
                }
            } catch (Throwable ignored) {
            }
            for (ResourceLocation id : ForgeRegistries.SOUND_EVENTS.getKeys()) {
                all.add(id.toString());
            }
            soundIds = new ArrayList<>(all);
        }
        return soundIds;
    }

    private List<String> soundSuggestions(String typed) {
        String needle = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        // Unlike the flag and board lists, empty input shows no sound list at all.
        if (needle.isEmpty()) {
            return List.of();
        }
        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String id : soundIds()) {
            if (id.equals(needle)) {
                continue;
            }

            int c = id.indexOf(':');
            String path = c >= 0 ? id.substring(c + 1) : id;
            // Ids whose full id or path after ':' starts with the text come first, then plain
            // substring matches. Example: "step" puts "x:step.a" in the first group and
            // "x:block.step" in the second.
            if (id.startsWith(needle) || path.startsWith(needle)) {
                starts.add(id);
            } else if (id.contains(needle)) {
                contains.add(id);
            }
            // Scanning stops after 10 prefix matches. The combined list is capped at 10, with
            // prefix matches first.
            if (starts.size() >= 10) {
                break;
            }
        }
        List<String> out = new ArrayList<>(starts);
        for (String id : contains) {
            if (out.size() >= 10) {
                break;
            }

            out.add(id);
        }
        return out;
    }

    private void renderSoundSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        EditBox box = this.focusedSoundBox();
        if (box == null) {
            return;
        }

        List<String> matches = this.soundSuggestions(box.m_94155_());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches, null);
    }

    private boolean clickSoundSuggestion(double mouseX, double mouseY) {
        EditBox box = this.focusedSoundBox();
        if (box == null) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box, this.soundSuggestions(box.m_94155_()));
    }

    // ------------------ property autofill ------------------

    private PopupRow focusedPropertyRow() {
        if (this.popupNode == null || this.popupDropdownAction >= 0 || this.valuePickerOptions != null) {
            return null;
        }

        for (PopupRow row : this.popupRows) {
            ParamBind bind = row.bind();
            if (bind != null && "property".equals(bind.field())
                    && row.widget() instanceof EditBox box && box.f_93624_ && box.m_93696_()) {
                return row;
            }
        }
        return null;
    }

    static List<String> propertySuggestions(String typed, String actionType) {
        // Only "set_entity" uses ENTITY_PROPERTIES. Every other action type, null included, gets
        // DEFINITION_PROPERTIES.
        String[] source = "set_entity".equals(actionType) ? ENTITY_PROPERTIES : DEFINITION_PROPERTIES;
        List<String> out = new ArrayList<>();
        String needle = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        for (String name : source) {
            if (name.equalsIgnoreCase(needle)) {
                continue;
            }

            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }

            out.add(name);
            if (out.size() >= 6) {
                break;
            }
        }
        return out;
    }

    private void renderPropertySuggestions(GuiGraphics g, int mouseX, int mouseY) {
        PopupRow row = this.focusedPropertyRow();
        if (row == null || !(row.widget() instanceof EditBox box)) {
            return;
        }

        List<String> matches = propertySuggestions(box.m_94155_(), row.helpType());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches, null);
    }

    private boolean clickPropertySuggestion(double mouseX, double mouseY) {
        PopupRow row = this.focusedPropertyRow();
        if (row == null || !(row.widget() instanceof EditBox box)) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box,
                propertySuggestions(box.m_94155_(), row.helpType()));
    }

    // ------------------ board suggestions ------------------

    private List<String> boardSuggestions(String q) {
        List<String> out = new ArrayList<>();
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        for (String id : this.boardIds()) {
            if (id.equalsIgnoreCase(needle)) {
                continue;
            }

            if (!needle.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }

            out.add(id);
            if (out.size() >= 6) {
                break;
            }
        }
        return out;
    }

    private void renderBoardSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        EditBox box = this.focusedBoardBox();
        if (box == null) {
            return;
        }

        List<String> matches = this.boardSuggestions(box.m_94155_());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches, null);
    }

    private boolean clickBoardSuggestion(double mouseX, double mouseY) {
        EditBox box = this.focusedBoardBox();
        if (box == null) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box, this.boardSuggestions(box.m_94155_()));
    }

    /**
     * Shared dropdown list used by every autofill popup. {@code tagged} marks
     * suggestions that receive a trailing "player" tag.
     */
    private void drawSuggestionList(GuiGraphics g, int mouseX, int mouseY, EditBox box,
                                    List<String> matches, Predicate<String> tagged) {
        int dx = box.m_252754_();
        int dy = box.m_252907_() + box.m_93694_();
        int dw = this.suggestionWidth(box, matches);
        // Each row is 11px high, with 1px padding above and below. Example: 3 matches give 35px.
        int dh = matches.size() * 11 + 2;
        g.m_280262_();
        g.m_280168_().m_85836_();
        // The pose is pushed and moved forward so the list draws over the popup widgets. It must
        // be popped at the end.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        // A 1px border rectangle is drawn first, then the inner fill.
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, -9803120);
        g.m_280509_(dx, dy, dx + dw, dy + dh, -15461345);
        for (int i = 0; i < matches.size(); i++) {
            int ty = dy + 1 + i * 11;
            boolean hovered = mouseX >= dx && mouseX < dx + dw && mouseY >= ty && mouseY < ty + 11;
            if (hovered) {
                g.m_280509_(dx, ty, dx + dw, ty + 11, -12961195);
            }

            String name = matches.get(i);
            g.m_280056_(this.f_96547_, name, dx + 4, ty + 2, hovered ? 0xFFFFFF : 0xC0C0C0, false);
            if (tagged != null && tagged.test(name)) {
                String tag = "player";
                g.m_280056_(this.f_96547_, tag, dx + dw - this.f_96547_.m_92895_(tag) - 4, ty + 2, 0x6FBFE0, false);
            }
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    private int suggestionWidth(EditBox box, List<String> matches) {
        // At least 90px or half the box width, and wide enough for the longest name plus 32px,
        // which leaves room for the "player" tag. Example: a box 200px wide and a longest name of
        // 80px give max(100, 112) = 112.
        int dw = Math.max(90, box.m_5711_() / 2);
        for (String name : matches) {
            dw = Math.max(dw, this.f_96547_.m_92895_(name) + 32);
        }
        return dw;
    }

    private boolean applySuggestionClick(double mouseX, double mouseY, EditBox box, List<String> matches) {
        if (matches.isEmpty()) {
            return false;
        }

        int dx = box.m_252754_();
        int dy = box.m_252907_() + box.m_93694_();
        int dw = this.suggestionWidth(box, matches);
        // The rectangle must match drawSuggestionList exactly: same origin, same width from
        // suggestionWidth and the same height of size * 11 + 2.
        if (mouseX < dx || mouseX >= dx + dw || mouseY < dy || mouseY >= dy + matches.size() * 11 + 2) {
            return false;
        }

        // The cast truncates toward zero, so a click in the 1px top padding gives 0 and picks the
        // first row. Example: dy 100, mouseY 113 gives (113 - 100 - 1) / 11 = 1, the second row.
        int index = (int) ((mouseY - dy - 1.0) / 11.0);
        if (index >= 0 && index < matches.size()) {
            box.m_94144_(matches.get(index));
            box.m_94201_();
        }
        // Returns true for any click inside the list rectangle, even in the bottom padding where
        // the index is out of range, so that click is taken here and goes no further.
        return true;
    }

    private void renderFlagSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        EditBox box = this.focusedFlagBox();
        if (box == null) {
            return;
        }

        List<String> matches = this.flagSuggestions(box.m_94155_());
        if (matches.isEmpty()) {
            return;
        }

        this.drawSuggestionList(g, mouseX, mouseY, box, matches,
                name -> Boolean.TRUE.equals(this.knownFlags.get(name)));
    }

    private boolean clickFlagSuggestion(double mouseX, double mouseY) {
        EditBox box = this.focusedFlagBox();
        if (box == null) {
            return false;
        }

        return this.applySuggestionClick(mouseX, mouseY, box, this.flagSuggestions(box.m_94155_()));
    }

    // ------------------ dialog graph build ------------------

    /** Parse raw dialog JSON into the node/edge model. Empty or invalid input leaves an empty graph. */
    private void buildDialogGraph(String rawDialogJson) {
        // All graph state, flag memory included, is cleared first, so a rebuild from empty or
        // invalid JSON cannot keep nodes from the previous dialog.
        this.knownFlags.clear();
        this.graph.dialogNodes.clear();
        this.graph.dialogEdges.clear();
        this.graph.edgeAnswerNums.clear();
        this.graph.startTargets.clear();
        this.hasDialog = rawDialogJson != null && !rawDialogJson.isEmpty();
        if (!this.hasDialog) {
            return;
        }

        JsonObject root;
        try {
            root = GSON.fromJson(rawDialogJson, JsonObject.class);
        } catch (JsonParseException e) {
            this.hasDialog = false;
            return;
        }

        // Gson returns null for blank input. That case, like a missing or non-object "dialogs",
        // counts as having no dialog.
        if (root == null || !root.has("dialogs") || !root.get("dialogs").isJsonObject()) {
            this.hasDialog = false;
            return;
        }

        this.collectFlagNames(root);
        JsonObject dialogs = root.getAsJsonObject("dialogs");
        for (Map.Entry<String, JsonElement> e : dialogs.entrySet()) {
            if (!e.getValue().isJsonObject()) {
                continue;
            }

            JsonObject d = e.getValue().getAsJsonObject();
            String text = str(d, "text", "");
            // Example: a 30-character text becomes its first 25 characters plus "..", so 27 in
            // all.
            String shortText = text.length() > 25 ? text.substring(0, 25) + ".." : text;
            DialogGraphModel.DialogNode n = new DialogGraphModel.DialogNode(e.getKey(), shortText);
            n.fullText = text;
            n.silent = flag(d, "silent");
            if (d.has("on_open") && d.get("on_open").isJsonArray()) {
                n.onOpenActions = d.getAsJsonArray("on_open").deepCopy();
            }

            if (d.has("editor_pos") && d.get("editor_pos").isJsonArray()) {
                JsonArray p = d.getAsJsonArray("editor_pos");
                if (p.size() >= 2) {
                    n.savedPos = new int[]{p.get(0).getAsInt(), p.get(1).getAsInt()};
                }
            }
            if (d.has("answers") && d.get("answers").isJsonArray()) {
                for (JsonElement ae : d.getAsJsonArray("answers")) {
                    if (!ae.isJsonObject()) {
                        continue;
                    }

                    JsonObject answer = ae.getAsJsonObject();
                    List<String> targets = new ArrayList<>();
                    String primary = str(answer, "open", "");
                    if (!primary.isEmpty()) {
                        targets.add(primary);
                    }

                    if (answer.has("do")) {
                        DialogSummary.collectOpenTargets(answer.get("do"), targets);
                    }
                    if (answer.has("else")) {
                        DialogSummary.collectOpenTargets(answer.get("else"), targets);
                    }
                    // When there is no explicit "open", the answer's main target is the first open
                    // found in "do", then in "else".
                    if (primary.isEmpty() && !targets.isEmpty()) {
                        primary = targets.get(0);
                    }

                    String answerText = str(answer, "text", "");
                    n.answers.add(new DialogGraphModel.AnswerRef(answerText, primary));
                    n.answerMarkers.add(str(answer, "quest_marker", ""));
                    // Answer numbers start at 1 and count only answers that are JSON objects.
                    // Skipped entries do not use up a number.
                    int ansNum = n.answers.size();
                    boolean conditional = answer.has("if") || answer.has("conditions");
                    if (conditional) {
                        n.hasConditions = true;
                        // "if" wins over "conditions" when an answer has both. The same rule
                        // applies to conds and to start entries.
                        JsonElement cond = answer.has("if") ? answer.get("if") : answer.get("conditions");
                        DialogSummary.summarize(cond, n.conditionLines, ansNum + ". ");
                        List<String> condSingles = new ArrayList<>();
                        DialogSummary.formatConditions(cond, condSingles, "");

                        for (String s : condSingles) {
                            n.conditionRefs.add(new DialogGraphModel.ConditionRef(ansNum, s));
                        }
                    }
                    if (answer.has("do")) {
                        n.hasActions = true;
                        DialogSummary.collectFlags(answer.get("do"), n.flagRefs, ansNum);
                        DialogSummary.summarize(answer.get("do"), n.actionLines, ansNum + ". ");

                        List<String> actSingles = new ArrayList<>();
                        DialogSummary.formatActions(answer.get("do"), actSingles, "");
                        for (String s : actSingles) {
                            n.actionRefs.add(new DialogGraphModel.ActionRef(ansNum, s));
                        }
                    }
                    if (answer.has("else")) {
                        DialogSummary.collectFlags(answer.get("else"), n.flagRefs, ansNum);
                    }
                    JsonArray actions = new JsonArray();
                    // The synthetic open action is added only for an explicit "open". A primary
                    // taken from the first nested target is already inside "do" or "else" and
                    // would otherwise appear twice.
                    if (!primary.isEmpty() && answer.has("open")) {
                        JsonObject o = new JsonObject();
                        o.addProperty("type", "open");
                        o.addProperty("screen", primary);
                        actions.add(o);
                    }
                    if (answer.has("do")) {
                        if (answer.get("do").isJsonArray()) {
                            for (JsonElement x : answer.getAsJsonArray("do")) {
                                // The elements are the same objects as in the parsed root, not
                                // copies.
                                actions.add(x);
                            }
                        } else {
                            actions.add(answer.get("do"));
                        }
                    }
                    // answers, answerMarkers, answerActions, answerElse and answerConditions each
                    // get exactly one entry per accepted answer, so one index refers to the same
                    // answer in all of them.
                    n.answerActions.add(actions);
                    JsonArray elses = new JsonArray();
                    if (answer.has("else")) {
                        if (answer.get("else").isJsonArray()) {
                            for (JsonElement x : answer.getAsJsonArray("else")) {
                                elses.add(x);
                            }
                        } else {
                            elses.add(answer.get("else"));
                        }
                    }
                    n.answerElse.add(elses);
                    JsonArray conds = new JsonArray();
                    JsonElement condEl = answer.has("if") ? answer.get("if")
                            : (answer.has("conditions") ? answer.get("conditions") : null);
                    if (condEl != null) {
                        if (condEl.isJsonArray()) {
                            for (JsonElement x : condEl.getAsJsonArray()) {
                                conds.add(x);
                            }
                        } else {
                            conds.add(condEl);
                        }
                    }
                    n.answerConditions.add(conds);

                    // dialogEdges and edgeAnswerNums are parallel lists, so an edge and its answer
                    // number must always be added together. There is one edge per target, and
                    // every edge carries its answer's conditional flag.
                    for (String t : targets) {
                        this.graph.dialogEdges.add(new DialogGraphModel.DialogEdge(e.getKey(), t, conditional));
                        this.graph.edgeAnswerNums.add(ansNum);
                    }
                }
            }
            this.graph.dialogNodes.put(e.getKey(), n);
        }

        // Edges pointing at undefined dialogs get placeholder nodes
        for (DialogGraphModel.DialogEdge edge : this.graph.dialogEdges) {
            if (!this.graph.dialogNodes.containsKey(edge.to())) {
                DialogGraphModel.DialogNode ghost = new DialogGraphModel.DialogNode(edge.to(), "(missing)");
                ghost.missing = true;
                this.graph.dialogNodes.put(edge.to(), ghost);
            }
        }

        // This runs after the placeholders are added, so they get hasFlags false.
        for (DialogGraphModel.DialogNode x : this.graph.dialogNodes.values()) {
            x.hasFlags = !x.flagRefs.isEmpty();
        }
        if (root.has("start") && root.get("start").isJsonArray()) {
            for (JsonElement se : root.getAsJsonArray("start")) {
                if (!se.isJsonObject()) {
                    continue;
                }

                JsonObject s = se.getAsJsonObject();
                String t = str(s, "screen", "");
                // A start naming a dialog that is only reached by edges finds its placeholder here
                // and marks it as an entry. Starts naming ids that appear nowhere are skipped.
                DialogGraphModel.DialogNode n = this.graph.dialogNodes.get(t);
                if (n == null) {
                    continue;
                }

                n.entry = true;
                this.graph.startTargets.add(t);
                JsonElement cond = s.has("if") ? s.get("if") : s.get("conditions");
                // An array is copied as is and an object is wrapped in a one-element array. Any
                // other value is still summarised, but entryConditions is left unset.
                if (cond != null) {
                    DialogSummary.formatConditions(cond, n.startConditionLines, "");
                    if (cond.isJsonArray()) {
                        n.entryConditions = cond.getAsJsonArray().deepCopy();
                    } else if (cond.isJsonObject()) {
                        n.entryConditions = new JsonArray();
                        n.entryConditions.add(cond.deepCopy());
                    }
                }
            }
        }
        // Layout has to assign positions before they are persisted. The search is then re-run so
        // its matches point at the new nodes.
        this.graph.layoutDialogGraph();
        this.persistAutoLayout();
        this.updateSearchMatches(this.graphSearchQuery);
    }
}

/*
 * Edits a private copy of one trigger's JSON action array inside a scrolling panel, and on save
 * sends the array to the server as JSON. rebuild recreates every widget from the array and records
 * each one in rows. Text fields carry a Bind so that syncFields can write their text back into the
 * matching action object. Every handler that changes the array or lays the panel out again calls
 * syncFields first, because the new boxes are filled from the JSON and would otherwise drop typed
 * text. The type dropdown and the property suggestion list are drawn by hand over the widgets, so
 * the click, scroll and key handlers check them before normal widget handling.
 */
package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.SaveTriggerPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Visual editor for one trigger's action array. Each action is a row: a type dropdown, a timer
 * (delay before the action runs), an if button opening that action's own condition list and
 * move/delete buttons, then the fields for the selected type.
 */
public class TriggerEditorScreen extends Screen {
    /**
     * Serializes the action array into the string carried by SaveTriggerPacket.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private static final int PANEL_W = 320;
    /**
     * Height of an action's header row; each parameter line below it adds 20 and each action adds
     * 4 of spacing, the same steps rebuild and contentHeight use.
     */
    private static final int ROW_H = 22;
    /**
     * Space kept for the title and for the Save and Cancel row; the visible body and the scroll
     * limit are derived from these two.
     */
    private static final int HEADER = 34;
    private static final int FOOTER = 30;

    private final Screen parent;
    private final int entityId;
    private final String definitionId;
    private final String triggerKey;
    private final String triggerLabel;
    /**
     * Working copy; edits reach the caller only through save, so closing without saving discards
     * them.
     */
    private JsonArray actions;

    /**
     * Pixel offset of the action list, clamped in the scroll handler to between 0 and the
     * content's overflow.
     */
    private int scroll = 0;

    private static final int DROPDOWN_W = 120;
    private static final int DROPDOWN_ROW_H = 11;
    /**
     * -1 means closed; rebuild and setType reset it to -1.
     */
    private int dropdownIndex = -1;        // action row whose type dropdown is open
    private int dropdownX = 0;
    private int dropdownY = 0;
    private int dropdownScroll = 0;        // index of the top visible row, for long lists

    private Button saveButton;
    private Button cancelButton;

    /**
     * Every widget made by the last rebuild, in creation order; render uses it to hide widgets
     * outside the body, and syncFields reads the bound ones.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * baseY is the y the widget was placed at, already shifted by scroll; bind is null for widgets
     * whose value is not copied back.
     */
    private record Row(AbstractWidget widget, int baseY, Bind bind) { }
    /**
     * index is the action's position in actions, field the JSON key, and delay marks the timer
     * box, which syncFields parses by its own rule.
     */
    private record Bind(int index, String field, boolean delay) { }

    public TriggerEditorScreen(Screen parent, int entityId, String definitionId, String triggerKey,
                               String triggerLabel, JsonArray actions) {
        super(Component.m_237113_(triggerLabel));
        this.parent = parent;
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.triggerKey = triggerKey;
        this.triggerLabel = triggerLabel;
        // A null array starts the editor empty; the deep copy keeps the caller's array untouched.
        this.actions = actions == null ? new JsonArray() : actions.deepCopy();
    }

    private int panelLeft() { return (this.f_96543_ - PANEL_W) / 2; }
    /**
     * Centres the panel vertically but never closer than 20 to the top.
     */
    private int panelTop() { return Math.max(20, (this.f_96544_ - panelHeight()) / 2); }
    /**
     * Header plus footer plus content, with at least one row of content, capped at the screen
     * height minus 40. Example: a 240-high screen and 194 of content give min(200, 258) = 200, and
     * panelTop gives max(20, 20) = 20.
     */
    private int panelHeight() { return Math.min(this.f_96544_ - 40, HEADER + FOOTER + Math.max(ROW_H, contentHeight())); }

    /**
     * Must follow rebuild's layout step for step: ROW_H per action header, 20 per field, 4 of
     * spacing, and one more ROW_H for the add button. Example: two actions with three fields each
     * give 2 × (22 + 60 + 4) + 22 = 194.
     */
    private int contentHeight() {
        int h = 0;
        for (int i = 0; i < actions.size(); i++) {
            h += ROW_H + params(i).length * 20 + 4;
        }
        return h + ROW_H; // room for the add action row
    }

    /** The fields to draw for one action, as the schema lists them for its type. */
    private String[] params(int index) {
        JsonObject obj = action(index);
        // An action with no type is looked up as "?".
        return DialogSchema.actionParams(NpcEditorScreen.str(obj, "type", "?"));
    }

    /**
     * Out-of-range or non-object entries yield a new detached object, so changes made to it are
     * not stored in actions.
     */
    private JsonObject action(int index) {
        if (index >= 0 && index < actions.size() && actions.get(index).isJsonObject()) {
            return actions.get(index).getAsJsonObject();
        }
        return new JsonObject();
    }

    @Override
    protected void m_7856_() {
        syncFields();
        rebuild();
    }

    /**
     * Drops the old widgets and rows and closes the dropdown, then lays out every action from the
     * JSON. Callers must call syncFields first.
     */
    private void rebuild() {
        this.m_169413_();
        this.rows.clear();
        this.dropdownIndex = -1;
        int x = panelLeft();
        int top = panelTop();
        // Widgets are placed even when scrolled out of the panel; render hides them afterwards.
        int y = top + HEADER - scroll;

        for (int i = 0; i < actions.size(); i++) {
            // Effectively final copy of i for the button lambdas.
            int index = i;
            JsonObject obj = action(i);
            String type = NpcEditorScreen.str(obj, "type", "?");

            int typeY = y;
            Button typeBtn = this.m_142416_(Button.m_253074_(Component.m_237113_(type),
                    b -> toggleDropdown(index, x + 8, typeY + 18)).m_252987_(x + 8, y, 120, 18).m_253136_());
            rows.add(new Row(typeBtn, y, null));

            Button timerLbl = this.m_142416_(Button.m_253074_(Component.m_237113_("timer"), b -> { })
                    .m_252987_(x + 134, y, 40, 18).m_253136_());
            // This button is disabled and only serves as a label for the delay box.
            timerLbl.f_93623_ = false;
            rows.add(new Row(timerLbl, y, null));
            EditBox delayBox = new EditBox(this.f_96547_, x + 178, y + 1, 44, 16, Component.m_237113_("delay"));
            // Six characters keep any digit-only delay within int range for Integer.parseInt in
            // syncFields.
            delayBox.m_94199_(6);
            delayBox.m_94144_(NpcEditorScreen.num(obj, "delay", ""));
            delayBox.m_257771_(Component.m_237113_("0"));
            this.m_142416_(delayBox);
            rows.add(new Row(delayBox, y + 1, new Bind(index, "delay", true)));

            // A missing or non-array "if" counts as no conditions; the button shows the count, for
            // example "if 2".
            JsonArray conds = obj.has("if") && obj.get("if").isJsonArray()
                    ? obj.getAsJsonArray("if") : new JsonArray();
            Button ifBtn = this.m_142416_(Button.m_253074_(Component.m_237113_(
                    conds.isEmpty() ? "if" : "if " + conds.size()), b -> openConditions(index))
                    .m_252987_(x + 226, y, 30, 18).m_253136_());
            ifBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    conds.isEmpty() ? "Conditions for this action only. It runs for the player only"
                            + " when they all pass."
                            : conds.size() + " condition(s). This action is skipped when one of them fails.")));
            rows.add(new Row(ifBtn, y, null));

            Button up = this.m_142416_(Button.m_253074_(Component.m_237113_("\u2191"), b -> move(index, index - 1))
                    .m_252987_(x + PANEL_W - 62, y, 16, 18).m_253136_());
            // The first action cannot move up and the last cannot move down; move also rejects
            // out-of-range targets.
            up.f_93623_ = index > 0;
            rows.add(new Row(up, y, null));
            Button down = this.m_142416_(Button.m_253074_(Component.m_237113_("\u2193"), b -> move(index, index + 1))
                    .m_252987_(x + PANEL_W - 44, y, 16, 18).m_253136_());
            down.f_93623_ = index < actions.size() - 1;
            rows.add(new Row(down, y, null));
            Button del = this.m_142416_(Button.m_253074_(Component.m_237113_("x"), b -> removeAction(index))
                    .m_252987_(x + PANEL_W - 26, y, 16, 18).m_253136_());
            rows.add(new Row(del, y, null));
            y += ROW_H;

            for (String param : params(index)) {
                // The schema's option list for this field decides between a cycle button and a
                // free text box.
                String[] options = DialogSchema.fieldOptions(param, type);

                // Help button shows a small description of the field in a hover tooltip.
                Button help = this.m_142416_(Button.m_253074_(Component.m_237113_("?"), b -> { })
                        .m_252987_(x + 20, y, 16, 18).m_253136_());
                help.m_257544_(Tooltip.m_257550_(helpText(param, type)));
                rows.add(new Row(help, y, null));

                // Lists of one to three options become a cycle button; a null, empty or longer
                // list falls back to a text box.
                if (options != null && options.length > 0 && options.length <= 3) {
                    // An absent field shows as the first option.
                    String current = NpcEditorScreen.str(obj, param, options[0]);
                    Button cycle = this.m_142416_(
                            Button.m_253074_(Component.m_237113_(param + ": " + current),
                                    b -> cycleOption(index, param, options))
                                    .m_252987_(x + 40, y, 254, 18).m_253136_());
                    // No Bind, because cycleOption writes the value into the JSON directly.
                    rows.add(new Row(cycle, y, null));
                } else {
                    // A free text box bound to the field; its text is written back by syncFields.
                    EditBox box = new EditBox(this.f_96547_, x + 40, y, 254, 18, Component.m_237113_(param));
                    box.m_94199_(1024);
                    box.m_94144_(NpcEditorScreen.str(obj, param, ""));
                    box.m_257771_(Component.m_237113_(param));
                    this.m_142416_(box);
                    rows.add(new Row(box, y, new Bind(index, param, false)));
                }
                y += 20;
            }
            y += 4;
        }

        // The add button sits after the last action, matching the extra ROW_H in contentHeight.
        Button add = this.m_142416_(Button.m_253074_(Component.m_237113_("+ action"), b -> addAction())
                .m_252987_(x + 8, y, PANEL_W - 16, 18).m_253136_());
        rows.add(new Row(add, y, null));

        // The footer buttons are pinned to the panel bottom, do not scroll, and render leaves them
        // out of the visibility check.
        int by = top + panelHeight() - 24;
        saveButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(x + 8, by, 90, 20).m_253136_());
        cancelButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x + 104, by, 90, 20).m_253136_());
    }

    /** What one action field does, shown in the hover tooltip on its ? button. */
    private static Component helpText(String param, String type) {
        // help[0] is the description, help[1] an optional note and help[2] an optional example; an
        // empty string skips that line, and each part gets its own colour.
        String[] help = DialogSchema.fieldHelp(param, type);
        MutableComponent out = Component.m_237113_(param).m_130938_(style -> style.m_178520_(0xF8C954));
        out.m_7220_(Component.m_237113_("\n" + help[0]).m_130938_(style -> style.m_178520_(0xE0E0E0)));
        if (!help[1].isEmpty()) {
            out.m_7220_(Component.m_237113_("\n" + help[1]).m_130938_(style -> style.m_178520_(0xA0A0A0)));
        }
        if (!help[2].isEmpty()) {
            out.m_7220_(Component.m_237113_("\nExample: " + help[2])
                    .m_130938_(style -> style.m_178520_(0x8FD68F).m_131155_(true)));
        }
        return out;
    }

    /**
     * Writes each bound text box back into its action, trimmed. Timer box: empty or "0" removes
     * "delay", digits only are stored as an int, and any other text such as "-5" or "1.5" leaves
     * the old value. Other fields: empty removes the key, and an integer pattern is stored as a
     * number unless parsing fails, as for "99999999999", in which case it is kept as a string.
     * Anything else is stored as a string. "007" becomes 7.
     */
    private void syncFields() {
        for (Row row : rows) {
            Bind bind = row.bind();
            if (bind == null || !(row.widget() instanceof EditBox box)) {
                continue;
            }
            JsonObject obj = action(bind.index());
            String value = box.m_94155_().trim();
            if (bind.delay()) {
                if (value.isEmpty() || value.equals("0")) {
                    obj.remove("delay");
                } else if (value.matches("\\d+")) {
                    obj.addProperty("delay", Integer.parseInt(value));
                }
            } else if (value.isEmpty()) {
                obj.remove(bind.field());
            } else if (value.matches("-?\\d+")) {
                try {
                    obj.addProperty(bind.field(), Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    obj.addProperty(bind.field(), value);
                }
            } else {
                obj.addProperty(bind.field(), value);
            }
        }
    }

    /**
     * Clicking the open row's type button again closes the list; otherwise text is synced and the
     * list opens for this row at the top of the type list.
     */
    private void toggleDropdown(int index, int dx, int dy) {
        if (dropdownIndex == index) {
            dropdownIndex = -1;
            return;
        }
        syncFields();
        dropdownIndex = index;
        dropdownX = dx;
        dropdownScroll = 0;
        // Move the list up when needed so a few rows always fit on screen.
        int minRows = Math.min(DialogSchema.ACTION_TYPES.length, 6);
        // Example: on a 200-high screen with at least six types, the top is capped at 200 - 4 - 66
        // = 130, so a button at 180 opens the list at 130.
        dropdownY = Math.max(4, Math.min(dy, this.f_96544_ - 4 - minRows * DROPDOWN_ROW_H));
    }

    private void setType(int index, String type) {
        // obj is the live array element, so syncFields still writes into it before it is replaced.
        JsonObject obj = action(index);
        syncFields();
        // The new action keeps only the type and any delay; all other fields and the "if"
        // conditions are dropped.
        JsonObject fresh = new JsonObject();
        fresh.addProperty("type", type);
        if (obj.has("delay")) {
            fresh.add("delay", obj.get("delay"));
        }
        actions.set(index, fresh);
        dropdownIndex = -1;
        rebuild();
    }

    /** How many dropdown rows actually fit on screen; the list scrolls past this. */
    private int dropdownVisibleRows() {
        // Example: a 200-high screen with the dropdown at 130 fits (200 - 4 - 130) / 11 = 6 rows,
        // and never fewer than 1.
        int available = (this.f_96544_ - 4 - dropdownY) / DROPDOWN_ROW_H;
        return Math.max(1, Math.min(DialogSchema.ACTION_TYPES.length, available));
    }

    private int dropdownMaxScroll() {
        return Math.max(0, DialogSchema.ACTION_TYPES.length - dropdownVisibleRows());
    }

    private int dropdownHeight() {
        // The extra 2 covers the one-pixel inner margin above and below the rows.
        return dropdownVisibleRows() * DROPDOWN_ROW_H + 2;
    }

    private boolean overDropdown(double mouseX, double mouseY) {
        return dropdownIndex >= 0
                && mouseX >= dropdownX && mouseX < dropdownX + DROPDOWN_W
                && mouseY >= dropdownY && mouseY < dropdownY + dropdownHeight();
    }

    /**
     * Steps the field to the option after its current value, wrapping around. If the current value
     * matches no option, at stays 0, so the second option is chosen (or the only one). "true" and
     * "false" are stored as JSON booleans, and everything else as strings.
     */
    private void cycleOption(int index, String param, String[] options) {
        syncFields();
        JsonObject obj = action(index);
        String current = NpcEditorScreen.str(obj, param, options[0]);
        int at = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(current)) {
                at = i;
                break;
            }
        }
        String next = options[(at + 1) % options.length];
        if ("true".equals(next) || "false".equals(next)) {
            obj.addProperty(param, Boolean.parseBoolean(next));
        } else {
            obj.addProperty(param, next);
        }
        rebuild();
    }

    private void addAction() {
        syncFields();
        JsonObject obj = new JsonObject();
        // A new action starts as a command with no other fields.
        obj.addProperty("type", "command");
        actions.add(obj);
        rebuild();
    }

    /**
     * Opens the condition editor on this action's "if" array, or on a new empty one. The callback
     * checks that the index is still in range, removes "if" for an empty result and otherwise
     * stores a deep copy.
     */
    private void openConditions(int index) {
        syncFields();
        JsonObject obj = action(index);
        JsonArray conds = obj.has("if") && obj.get("if").isJsonArray()
                ? obj.getAsJsonArray("if") : new JsonArray();
        String type = NpcEditorScreen.str(obj, "type", "action");
        Minecraft.m_91087_().m_91152_(new HiddenIfEditorScreen(this, entityId, definitionId,
                conds, "If: " + type,
                "This action runs only when every condition passes", result -> {
                    if (index < actions.size()) {
                        JsonObject target = action(index);
                        if (result.isEmpty()) {
                            target.remove("if");
                        } else {
                            target.add("if", result.deepCopy());
                        }
                    }
                }));
    }

    private void removeAction(int index) {
        syncFields();
        if (index >= 0 && index < actions.size()) {
            // An out-of-range index still leads to a rebuild, which drops stale widgets.
            actions.remove(index);
        }
        rebuild();
    }

    /**
     * Only called with neighbouring indexes from the arrow buttons; an out-of-range target does
     * nothing, and in that case no rebuild follows.
     */
    private void move(int from, int to) {
        syncFields();
        if (to < 0 || to >= actions.size()) {
            return;
        }
        // Swap the two neighbouring actions.
        JsonElement moved = actions.get(from);
        actions.set(from, actions.get(to));
        actions.set(to, moved);
        rebuild();
    }

    /**
     * Syncs text, sends the whole array with this trigger's key, updates a parent NpcEditorScreen
     * locally so it shows the change at once, then returns to the parent.
     */
    private void save() {
        syncFields();
        ModNetwork.CHANNEL.sendToServer(new SaveTriggerPacket(entityId, definitionId, triggerKey,
                GSON.toJson(actions)));
        if (parent instanceof NpcEditorScreen editor) {
            editor.applyTriggerLocally(triggerKey, actions);
        }
        this.m_7379_();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (dropdownIndex >= 0) {
            // An open dropdown scrolls its list, not the editor behind it.
            dropdownScroll = Math.max(0, Math.min(dropdownMaxScroll(),
                    dropdownScroll - (int) Math.signum(delta)));
            return true;
        }
        // Example: 194 of content in a 200-high panel leaves a 136 body, so scroll is clamped to
        // 0..58, at 16 pixels per unit of delta.
        int max = Math.max(0, contentHeight() - (panelHeight() - HEADER - FOOTER));
        scroll = Math.max(0, Math.min(max, scroll - (int) (delta * 16)));
        syncFields();
        // Widget positions are fixed when created, so scrolling needs a sync and a full rebuild.
        rebuild();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape collapses an open dropdown first instead of closing the whole editor.
        if (keyCode == 256 && dropdownIndex >= 0) {
            dropdownIndex = -1;
            return true;
        }
        // Tab completes a property name.
        if (keyCode == 258) {
            Row row = focusedPropertyRow();
            if (row != null && row.widget() instanceof EditBox box) {
                // Only the field named "property" gets completion; the first match replaces the
                // whole text.
                List<String> matches = NpcEditorScreen.propertySuggestions(box.m_94155_(), actionType(row));
                if (!matches.isEmpty()) {
                    box.m_94144_(matches.get(0));
                    box.m_94201_();
                    return true;
                }
            }
        }
        if (ClickableMultiLineEditBox.isSelectAllCombo(keyCode, scanCode) && this.m_7222_() instanceof EditBox box
                && box.m_93696_()) {
            // The focused field selects its own text, not the whole screen.
            box.m_94201_();
            box.m_94208_(0);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (dropdownIndex >= 0) {
            // With a dropdown open, every click either picks an item or closes the
            // dropdown; it must never reach the widgets hidden behind it.
            if (button == 0 && overDropdown(mouseX, mouseY)) {
                // Subtracting 1 skips the top margin. Example: dropdownY 130 and a click at 153
                // give (153 - 130 - 1) / 11 = 2, plus dropdownScroll.
                int idx = dropdownScroll + (int) ((mouseY - dropdownY - 1) / DROPDOWN_ROW_H);
                if (idx >= 0 && idx < DialogSchema.ACTION_TYPES.length) {
                    setType(dropdownIndex, DialogSchema.ACTION_TYPES[idx]);
                }
                return true;
            }
            dropdownIndex = -1;
            return true;
        }
        if (button == 0 && clickPropertySuggestion(mouseX, mouseY)) {
            return true;
        }
        // Right click acts only on bound, visible text boxes; cycle and other buttons are left to
        // the normal handling.
        if (button == 1) {
            // Right click clears the edit field under the cursor.
            for (Row row : rows) {
                if (row.bind() != null && row.widget() instanceof EditBox box && box.f_93624_
                        && box.m_5953_(mouseX, mouseY)) {
                    box.m_94144_("");
                    m_7522_(box);
                    box.m_93692_(true);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the panel background and its four one-pixel edges before the widgets.
        this.m_280273_(g);
        int x = panelLeft();
        int top = panelTop();
        int h = panelHeight();
        g.m_280509_(x, top, x + PANEL_W, top + h, 0xF0181828);
        g.m_280509_(x, top, x + PANEL_W, top + 1, 0xFF55556E);
        g.m_280509_(x, top + h - 1, x + PANEL_W, top + h, 0xFF55556E);
        g.m_280509_(x, top, x + 1, top + h, 0xFF55556E);
        g.m_280509_(x + PANEL_W - 1, top, x + PANEL_W, top + h, 0xFF55556E);

        g.m_280056_(this.f_96547_, triggerLabel, x + 8, top + 8, 0xFFD24A, false);
        g.m_280056_(this.f_96547_, actions.size() + " action" + (actions.size() == 1 ? "" : "s"),
                x + PANEL_W - 8 - this.f_96547_.m_92895_(actions.size() + " actions"), top + 8, 0x9A9AA5, false);
        g.m_280509_(x + 8, top + HEADER - 12, x + PANEL_W - 8, top + HEADER - 11, 0xFF3A3A48);

        // A widget is shown only when it lies wholly between bodyTop and bodyBottom; those outside
        // stay in rows but are hidden for drawing and for the right-click and completion checks.
        int bodyTop = top + HEADER - 4;
        int bodyBottom = top + h - FOOTER;
        for (Row row : rows) {
            AbstractWidget w = row.widget();
            if (w == null || w == saveButton || w == cancelButton) {
                continue;
            }
            w.f_93624_ = w.m_252907_() >= bodyTop && w.m_252907_() + w.m_93694_() <= bodyBottom;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Both overlays are drawn after the widgets so they appear on top of them.
        renderPropertySuggestions(g, mouseX, mouseY);
        renderDropdown(g, mouseX, mouseY);
    }

    private String actionType(Row row) {
        // Only valid for bound rows; bind must not be null.
        return NpcEditorScreen.str(action(row.bind().index()), "type", "");
    }

    private Row focusedPropertyRow() {
        if (dropdownIndex >= 0) {
            // Suggestions are neither drawn nor accepted while the type dropdown is open.
            return null; // the screen's own dropdown owns the panel while open
        }
        for (Row row : rows) {
            Bind bind = row.bind();
            if (bind != null && !bind.delay() && "property".equals(bind.field())
                    && row.widget() instanceof EditBox box && box.f_93624_ && box.m_93696_()) {
                return row;
            }
        }
        return null;
    }

    /** At least half the field wide, and wide enough for the longest match. */
    private int suggestionWidth(EditBox box, List<String> matches) {
        // Example: a 254-wide box gives 127, and a 100-pixel name raises it to 132.
        int dw = Math.max(90, box.m_5711_() / 2);
        for (String name : matches) {
            dw = Math.max(dw, this.f_96547_.m_92895_(name) + 32);
        }
        return dw;
    }

    /**
     * Uses the same geometry as clickPropertySuggestion; the two must change together or clicks
     * would miss the drawn entries.
     */
    private void renderPropertySuggestions(GuiGraphics g, int mouseX, int mouseY) {
        Row row = focusedPropertyRow();
        if (row == null || !(row.widget() instanceof EditBox box)) {
            return;
        }
        List<String> matches = NpcEditorScreen.propertySuggestions(box.m_94155_(), actionType(row));
        if (matches.isEmpty()) {
            return;
        }
        int dx = box.m_252754_();
        int dy = box.m_252907_() + box.m_93694_();
        int dw = suggestionWidth(box, matches);
        int dh = matches.size() * DROPDOWN_ROW_H + 2;
        g.m_280262_();
        g.m_280168_().m_85836_();
        // Pushed forward in depth so the list covers the widgets below it.
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, 0xFF6A6A90);
        g.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF14141F);
        for (int i = 0; i < matches.size(); i++) {
            int ty = dy + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = mouseX >= dx && mouseX < dx + dw && mouseY >= ty && mouseY < ty + DROPDOWN_ROW_H;
            if (hovered) {
                g.m_280509_(dx, ty, dx + dw, ty + DROPDOWN_ROW_H, 0xFF3A3A55);
            }
            g.m_280056_(this.f_96547_, matches.get(i), dx + 4, ty + 2, hovered ? 0xFFFFFF : 0xC0C0C0, false);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * A click anywhere inside the list's box is consumed, even on the margin where no entry is
     * hit, so it never reaches the widget underneath.
     */
    private boolean clickPropertySuggestion(double mouseX, double mouseY) {
        Row row = focusedPropertyRow();
        if (row == null || !(row.widget() instanceof EditBox box)) {
            return false;
        }
        List<String> matches = NpcEditorScreen.propertySuggestions(box.m_94155_(), actionType(row));
        if (matches.isEmpty()) {
            return false;
        }
        int dx = box.m_252754_();
        int dy = box.m_252907_() + box.m_93694_();
        int dw = suggestionWidth(box, matches);
        if (mouseX < dx || mouseX >= dx + dw || mouseY < dy || mouseY >= dy + matches.size() * DROPDOWN_ROW_H + 2) {
            return false;
        }
        // Same row arithmetic as the dropdown: minus 1 for the top margin, then 11 per entry.
        int index = (int) ((mouseY - dy - 1) / DROPDOWN_ROW_H);
        if (index >= 0 && index < matches.size()) {
            box.m_94144_(matches.get(index));
            box.m_94201_();
        }
        return true;
    }

    private void renderDropdown(GuiGraphics g, int mouseX, int mouseY) {
        if (dropdownIndex < 0) {
            return;
        }
        String[] options = DialogSchema.ACTION_TYPES;
        int dh = dropdownHeight();
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        g.m_280509_(dropdownX - 1, dropdownY - 1, dropdownX + DROPDOWN_W + 1, dropdownY + dh + 1, 0xFF6A6A90);
        g.m_280509_(dropdownX, dropdownY, dropdownX + DROPDOWN_W, dropdownY + dh, 0xFF14141F);

        int rows = dropdownVisibleRows();
        int maxScroll = dropdownMaxScroll();
        // Clamped at draw time because the visible row count depends on dropdownY and the current
        // screen height.
        dropdownScroll = Math.max(0, Math.min(maxScroll, dropdownScroll));
        for (int i = 0; i < rows; i++) {
            int type = dropdownScroll + i;
            if (type >= options.length) {
                break;
            }
            int ty = dropdownY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = mouseX >= dropdownX && mouseX < dropdownX + DROPDOWN_W
                    && mouseY >= ty && mouseY < ty + DROPDOWN_ROW_H;
            if (hovered) {
                g.m_280509_(dropdownX, ty, dropdownX + DROPDOWN_W, ty + DROPDOWN_ROW_H, 0xFF3A3A55);
            }
            g.m_280056_(this.f_96547_, options[type], dropdownX + 4, ty + 2, hovered ? 0xFFFFFF : 0xC0C0C0, false);
        }
        if (maxScroll > 0) {
            // A thin scroll bar shows there are more action types above or below.
            int trackTop = dropdownY + 1;
            int trackH = rows * DROPDOWN_ROW_H;
            // Thumb size matches the visible share of the list, at least 6. Example: a 66-high
            // track, 6 rows and 12 types give 33, and scroll 3 of 6 puts the thumb 16 below the
            // track top.
            int thumbH = Math.max(6, trackH * rows / options.length);
            int thumbY = trackTop + (trackH - thumbH) * dropdownScroll / maxScroll;
            g.m_280509_(dropdownX + DROPDOWN_W - 3, trackTop, dropdownX + DROPDOWN_W - 1,
                    trackTop + trackH, 0xFF25253A);
            g.m_280509_(dropdownX + DROPDOWN_W - 3, thumbY, dropdownX + DROPDOWN_W - 1,
                    thumbY + thumbH, 0xFF7A7AA0);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * Advanced once per tick by the override below.
     */
    private final CaretBlink caretBlink = new CaretBlink();

    @Override
    public void m_86600_() {
        super.m_86600_();
        caretBlink.tick(this.m_6702_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

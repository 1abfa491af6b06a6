/*
 * Edits a JSON array of condition objects through a scrolling panel of widgets generated from it.
 * The constructor deep-copies the input, and rebuild clears and recreates every widget from that
 * copy. It records each widget in rows, giving free-text fields a Bind back to their condition
 * index and key. Rebuilding discards the edit boxes, so each mutation (type change, cycle, add,
 * remove, scroll) first calls syncFields to copy typed text into the JSON. The type dropdown is
 * not a widget: it is drawn and hit-tested by hand from the dropdown fields, and the mouse, wheel
 * and key handlers intercept input while it is open.
 */
package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.SaveHiddenIfPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Structured editor for {@code hiddenIf} conditions — the NPC disappears for a
 * viewer when every condition passes. Each condition is a card with a type
 * picker and one field per parameter.
 * A {@code negate} parameter cycled to false is removed rather than stored.
 * With an {@code onSave} consumer the result goes to the caller; otherwise a
 * {@link SaveHiddenIfPacket} is sent to the server.
 */
public class HiddenIfEditorScreen extends Screen {
    /**
     * Used only in save, to serialise the conditions array into the packet's string.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private static final int PANEL_W = 320;
    private static final int ROW_H = 22;
    /**
     * Pixels reserved above the first row for heading, subheading and divider; FOOTER is the strip
     * kept for Save and Cancel.
     */
    private static final int HEADER = 46;
    private static final int FOOTER = 30;
    /**
     * Also the width of each condition's type button, so the dropdown lines up exactly under it.
     */
    private static final int DROPDOWN_W = 120;
    private static final int DROPDOWN_ROW_H = 11;

    /**
     * bind is non-null only for parameter edit boxes, and those are the only rows syncFields reads
     * back.
     */
    private record Row(AbstractWidget widget, int baseY, Bind bind) {}
    private record Bind(int index, String field) {}

    private final Screen parent;
    private final int entityId;
    private final String definitionId;
    /**
     * Working copy owned by this screen; the caller's array is not touched, and Cancel simply
     * drops this copy.
     */
    private final JsonArray conditions;
    private final String heading;
    private final String subheading;
    /** When set, the host consumes the result (→ onDone); else the packet fires. */
    private final Consumer<JsonArray> onSave;

    private final List<Row> rows = new ArrayList<>();
    /**
     * Pixel offset subtracted from every row's y in rebuild; the wheel handler clamps it to the
     * content overflow.
     */
    private int scroll = 0;
    /**
     * Condition index whose type dropdown is open, or -1 when closed; every rebuild resets it to
     * -1.
     */
    private int dropdownIndex = -1;
    private int dropdownX = 0;
    private int dropdownY = 0;
    /**
     * Index into DialogSchema.HIDDEN_IF_TYPES of the first visible dropdown entry.
     */
    private int dropdownScroll = 0;
    private Button saveButton;
    private Button cancelButton;

    public HiddenIfEditorScreen(Screen parent, int entityId, String definitionId,
                                JsonArray conditions) {
        this(parent, entityId, definitionId, conditions, "Hidden if",
                "NPC is hidden for a player when every condition passes", null);
    }

    /** {@code onDone} non-null → host mode: the result hands over, no packet sent. */
    public HiddenIfEditorScreen(Screen parent, int entityId, String definitionId,
                                JsonArray conditions, String heading, String subheading,
                                Consumer<JsonArray> onDone) {
        super(Component.m_237113_(heading));
        this.parent = parent;
        this.entityId = entityId;
        this.definitionId = definitionId;
        this.conditions = conditions == null ? new JsonArray() : conditions.deepCopy();
        this.heading = heading;
        this.subheading = subheading;
        this.onSave = onDone;
    }

    private int panelLeft() { return (this.f_96543_ - PANEL_W) / 2; }
    /**
     * Centred vertically but never closer than 20 px to the top edge.
     */
    private int panelTop() { return Math.max(20, (this.f_96544_ - panelHeight()) / 2); }
    /**
     * Header plus footer plus content (at least one row), capped at screen height minus 40.
     * Example: height 240, two conditions with one parameter each: content 2×(22+20+4)+22 = 114,
     * so 46+30+114 = 190, under the cap of 200, and panelTop is max(20, 25) = 25.
     */
    private int panelHeight() { return Math.min(this.f_96544_ - 40, HEADER + FOOTER + Math.max(ROW_H, contentHeight())); }

    /**
     * Must advance exactly as rebuild advances y (22 per type row, 20 per parameter, 4 gap), or
     * the scroll limit and panel size drift from the real layout.
     */
    private int contentHeight() {
        int h = 0;
        for (int i = 0; i < conditions.size(); i++) {
            h += ROW_H + params(i).length * 20 + 4;
        }
        return h + 22; // + condition button
    }

    private String[] params(int index) {
        JsonObject obj = condition(index);
        // A condition with no type is looked up as "?".
        return DialogSchema.conditionParams(NpcEditorScreen.str(obj, "type", "?"));
    }

    private JsonObject condition(int index) {
        // Out-of-range or non-object entries yield a detached empty object, so reads get defaults
        // and writes to it are lost instead of throwing.
        return index >= 0 && index < conditions.size() && conditions.get(index).isJsonObject()
                ? conditions.get(index).getAsJsonObject() : new JsonObject();
    }

    @Override
    protected void m_7856_() {
        // Text already typed is copied into the model before the widgets are rebuilt, so it
        // survives this hook running again.
        syncFields();
        rebuild();
    }

    private void rebuild() {
        // Drops the previous build's widgets so the re-added ones are not duplicated.
        m_169413_();
        rows.clear();
        // The dropdown's anchor came from the old button positions, so it is closed rather than
        // left misplaced.
        dropdownIndex = -1;
        int x = panelLeft();
        int top = panelTop();
        // Rows scrolled above the body get y values above it and are hidden by the culling in
        // render.
        int y = top + HEADER - scroll;
        for (int i = 0; i < conditions.size(); i++) {
            // index and typeY are final copies so each button's lambda keeps its own condition and
            // position.
            final int index = i;
            JsonObject obj = condition(i);
            String type = NpcEditorScreen.str(obj, "type", "?");
            final int typeY = y;
            Button typeBtn = m_142416_(Button.m_253074_(Component.m_237113_(type),
                            b -> toggleDropdown(index, x + 8, typeY + 18))
                    .m_252987_(x + 8, y, DROPDOWN_W, 18).m_253136_());
            rows.add(new Row(typeBtn, y, null));
            Button del = m_142416_(Button.m_253074_(Component.m_237113_("x"),
                            b -> removeCondition(index))
                    .m_252987_(x + PANEL_W - 26, y, 16, 18).m_253136_());
            rows.add(new Row(del, y, null));
            y += ROW_H;
            for (String param : params(i)) {
                String[] options = DialogSchema.fieldOptions(param, type);
                // One to three options gives a cycle button; none or four and more fall back to
                // free text, e.g. a four-option field is typed.
                if (options != null && options.length > 0 && options.length <= 3) {
                    // Bounded choice → cycle button instead of free text.
                    String current = NpcEditorScreen.str(obj, param, options[0]);
                    Button cycle = m_142416_(Button.m_253074_(
                                    Component.m_237113_(param + ": " + current),
                                    b -> cycleOption(index, param, options))
                            .m_252987_(x + 20, y, PANEL_W - 46, 18).m_253136_());
                    rows.add(new Row(cycle, y, null));
                } else {
                    EditBox box = new EditBox(this.f_96547_, x + 20, y, PANEL_W - 46, 18,
                            Component.m_237113_(param));
                    box.m_94199_(1024);
                    box.m_94144_(NpcEditorScreen.str(obj, param, ""));
                    box.m_257771_(Component.m_237113_(param));
                    m_142416_(box);
                    // Only this branch binds, so syncFields never overwrites values set by cycle
                    // buttons.
                    rows.add(new Row(box, y, new Bind(index, param)));
                }
                y += 20;
            }
            y += 4;
        }
        Button add = m_142416_(Button.m_253074_(Component.m_237113_("+ condition"),
                        b -> addCondition())
                .m_252987_(x + 8, y, PANEL_W - 16, 18).m_253136_());
        rows.add(new Row(add, y, null));
        // Footer buttons are placed from the panel bottom and ignore scroll.
        int by = top + panelHeight() - 24;
        saveButton = m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(x + 8, by, 90, 20).m_253136_());
        cancelButton = m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x + 104, by, 90, 20).m_253136_());
    }

    /** Copy live EditBox contents into the model. */
    private void syncFields() {
        // Reads rows from the last build, so it must run before any rebuild or conditions.set, or
        // typed text is lost.
        for (Row row : rows) {
            Bind bind = row.bind();
            if (bind == null || !(row.widget() instanceof EditBox box)) continue;
            JsonObject obj = condition(bind.index());
            // Empty text removes the key. Whole numbers that fit an int are stored as JSON numbers
            // and anything else as a string, so "12" becomes 12 while "1.5" stays "1.5".
            String value = box.m_94155_().trim();
            if (value.isEmpty()) obj.remove(bind.field());
            else if (value.matches("-?\\d+")) {
                try { obj.addProperty(bind.field(), Integer.parseInt(value)); }
                catch (NumberFormatException e) { obj.addProperty(bind.field(), value); }
            }
            else obj.addProperty(bind.field(), value);
        }
    }

    /** Open or close the type dropdown for the condition whose type button was clicked. */
    private void toggleDropdown(int index, int dx, int dy) {
        // Clicking the same type button again closes its list.
        if (dropdownIndex == index) {
            dropdownIndex = -1;
            return;
        }
        // Text is captured first because a pick from the list replaces the condition and rebuilds.
        syncFields();
        dropdownIndex = index;
        dropdownX = dx;
        dropdownScroll = 0;
        // Anchor below the button, moved up so at least a few rows fit on screen.
        int minRows = Math.min(DialogSchema.HIDDEN_IF_TYPES.length, 6);
        // Example: height 200, dy 190, ten types: minRows 6, so 200−4−66 = 130 and the list opens
        // at y 130 instead; it never goes above y 4.
        dropdownY = Math.max(4, Math.min(dy, this.f_96544_ - 4 - minRows * DROPDOWN_ROW_H));
    }

    private void setType(int index, String type) {
        syncFields();
        JsonObject fresh = new JsonObject();
        fresh.addProperty("type", type);
        // Parameters are not carried over, even ones with the same name in the new type.
        conditions.set(index, fresh); // fresh object drops the old type's params
        dropdownIndex = -1;
        rebuild();
    }

    private int dropdownVisibleRows() {
        // Example: height 200, dropdownY 130 gives (200−4−130)/11 = 6 rows, always at least 1 and
        // at most the number of types.
        int available = (this.f_96544_ - 4 - dropdownY) / DROPDOWN_ROW_H;
        return Math.max(1, Math.min(DialogSchema.HIDDEN_IF_TYPES.length, available));
    }

    private int dropdownMaxScroll() {
        return Math.max(0, DialogSchema.HIDDEN_IF_TYPES.length - dropdownVisibleRows());
    }

    private int dropdownHeight() {
        // The extra 2 is the 1 px padding above and below the rows.
        return dropdownVisibleRows() * DROPDOWN_ROW_H + 2;
    }

    private boolean overDropdown(double mouseX, double mouseY) {
        return dropdownIndex >= 0
                && mouseX >= dropdownX && mouseX < dropdownX + DROPDOWN_W
                && mouseY >= dropdownY && mouseY < dropdownY + dropdownHeight();
    }

    private void cycleOption(int index, String param, String[] options) {
        syncFields();
        JsonObject obj = condition(index);
        String current = NpcEditorScreen.str(obj, param, options[0]);
        // If the stored value is not among the options, at stays 0, so the next click selects
        // options[1].
        int at = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(current)) { at = i; break; }
        }
        // Wraps from the last option back to the first.
        String next = options[(at + 1) % options.length];
        // "true"/"false" are stored as JSON booleans; only negate drops its key on false, other
        // boolean fields keep false.
        if ("true".equals(next) || "false".equals(next)) {
            if ("false".equals(next) && param.equals("negate")) obj.remove(param);
            else obj.addProperty(param, Boolean.parseBoolean(next));
        } else obj.addProperty(param, next);
        rebuild();
    }

    private void addCondition() {
        syncFields();
        JsonObject obj = new JsonObject();
        // New conditions start as type "flag" with no parameters.
        obj.addProperty("type", "flag");
        conditions.add(obj);
        rebuild();
    }

    private void removeCondition(int index) {
        syncFields();
        // A stale index is ignored, though the rebuild still runs.
        if (index >= 0 && index < conditions.size()) conditions.remove(index);
        rebuild();
    }

    private void save() {
        syncFields();
        // Host mode: the copy goes to the consumer and the screen closes without sending a packet.
        if (onSave != null) { onSave.accept(conditions); m_7379_(); return; }
        ModNetwork.CHANNEL.sendToServer(
                new SaveHiddenIfPacket(entityId, definitionId, GSON.toJson(conditions)));
        // Mirrors the result into an NpcEditorScreen parent so it shows the new conditions without
        // waiting for the server.
        if (parent instanceof NpcEditorScreen editor) editor.applyHiddenIfLocally(conditions);
        m_7379_();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (dropdownIndex >= 0) {
            // While the list is open the wheel moves it one entry per notch and the panel stays
            // put.
            dropdownScroll = Math.max(0, Math.min(dropdownMaxScroll(),
                    dropdownScroll - (int) Math.signum(delta)));
            return true;
        }
        // Maximum scroll is content height beyond the body area; e.g. content 300 in a 200 px
        // panel leaves 124 visible, so max is 176.
        int max = Math.max(0, contentHeight() - (panelHeight() - HEADER - FOOTER));
        // 16 px per wheel unit; positions are fixed at build time, so the panel is synced and
        // rebuilt to move.
        scroll = Math.max(0, Math.min(max, scroll - (int) (delta * 16)));
        syncFields();
        rebuild();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes an open dropdown before it would close the screen.
        if (keyCode == 256 && dropdownIndex >= 0) {
            dropdownIndex = -1;
            return true;
        }
        // Select-all for a focused edit box is handled here and the key consumed.
        if (ClickableMultiLineEditBox.isSelectAllCombo(keyCode, scanCode)
                && m_7222_() instanceof EditBox box && box.m_93696_()) {
            box.m_94201_();
            box.m_94208_(0);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (dropdownIndex >= 0) {
            if (button == 0 && overDropdown(mouseX, mouseY)) {
                // Subtracting 1 skips the top padding. Example: dropdownY 130, mouseY 153, scroll
                // 2 gives (153−130−1)/11 = 2, so entry 4.
                int idx = dropdownScroll + (int) ((mouseY - dropdownY - 1) / DROPDOWN_ROW_H);
                if (idx >= 0 && idx < DialogSchema.HIDDEN_IF_TYPES.length)
                    setType(dropdownIndex, DialogSchema.HIDDEN_IF_TYPES[idx]);
                return true;
            }
            // The click is consumed as well, so it does not reach the widget beneath.
            dropdownIndex = -1; // any other click closes the dropdown
            return true;
        }
        if (button == 1) {
            // Right-click clears the field under the cursor (one-click replacement).
            for (Row row : rows) {
                // Only bound boxes left visible by render's culling qualify, so hidden rows cannot
                // be cleared.
                if (row.bind() != null && row.widget() instanceof EditBox box
                        && box.f_93624_ && box.m_5953_(mouseX, mouseY)) {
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
        this.m_280273_(g);
        int x = panelLeft();
        int top = panelTop();
        int h = panelHeight();
        // Panel background, then four 1 px border edges.
        g.m_280509_(x, top, x + PANEL_W, top + h, 0xF0181828);
        g.m_280509_(x, top, x + PANEL_W, top + 1, 0xFF55556E);
        g.m_280509_(x, top + h - 1, x + PANEL_W, top + h, 0xFF55556E);
        g.m_280509_(x, top, x + 1, top + h, 0xFF55556E);
        g.m_280509_(x + PANEL_W - 1, top, x + PANEL_W, top + h, 0xFF55556E);
        g.m_280056_(this.f_96547_, heading, x + 8, top + 8, 0xFFD24A, false);
        String count = conditions.size() + " condition" + (conditions.size() == 1 ? "" : "s");
        g.m_280056_(this.f_96547_, count, x + PANEL_W - 8 - this.f_96547_.m_92895_(count), top + 8,
                0x9A9AA5, false);
        g.m_280056_(this.f_96547_, subheading, x + 8, top + 22, 0x8A8A95, false);
        g.m_280509_(x + 8, top + HEADER - 12, x + PANEL_W - 8, top + HEADER - 11, 0xFF3A3A48);
        int bodyTop = top + HEADER - 4;
        // A widget stays visible only if it lies wholly between bodyTop (4 px above the first row)
        // and the top of the footer.
        int bodyBottom = top + h - FOOTER;
        for (Row row : rows) {
            AbstractWidget w = row.widget();
            // Save and Cancel sit in the footer and are never culled.
            if (w == null || w == saveButton || w == cancelButton) continue;
            // EditBox doesn't clip to the scroll viewport — cull rows beyond it.
            w.f_93624_ = w.m_252907_() >= bodyTop && w.m_252907_() + w.m_93694_() <= bodyBottom;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Drawn above every widget, EditBox included — see renderDropdown.
        renderDropdown(g, mouseX, mouseY);
    }

    /**
     * The type dropdown, rendered over everything: the pose is pushed 400 in Z
     * so the list covers the widgets beneath it.
     */
    private void renderDropdown(GuiGraphics g, int mouseX, int mouseY) {
        if (dropdownIndex < 0) return;
        String[] types = DialogSchema.HIDDEN_IF_TYPES;
        int dh = dropdownHeight();
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 400f);
        g.m_280509_(dropdownX - 1, dropdownY - 1, dropdownX + DROPDOWN_W + 1,
                dropdownY + dh + 1, 0xFF6A6A90);
        g.m_280509_(dropdownX, dropdownY, dropdownX + DROPDOWN_W, dropdownY + dh, 0xFF14141F);
        int rows = dropdownVisibleRows();
        int maxScroll = dropdownMaxScroll();
        // Re-clamped every frame because a change in screen height changes how many rows fit.
        dropdownScroll = Math.max(0, Math.min(maxScroll, dropdownScroll));
        for (int i = 0; i < rows; i++) {
            int type = dropdownScroll + i;
            if (type >= types.length) break;
            int ty = dropdownY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = mouseX >= dropdownX && mouseX < dropdownX + DROPDOWN_W
                    && mouseY >= ty && mouseY < ty + DROPDOWN_ROW_H;
            if (hovered)
                g.m_280509_(dropdownX, ty, dropdownX + DROPDOWN_W, ty + DROPDOWN_ROW_H, 0xFF3A3A55);
            g.m_280056_(this.f_96547_, types[type], dropdownX + 4, ty + 2,
                    hovered ? 0xFFFFFF : 0xC0C0C0, false);
        }
        if (maxScroll > 0) {
            int trackTop = dropdownY + 1;
            int trackH = rows * DROPDOWN_ROW_H;
            // Thumb length is the visible fraction of the track, at least 6 px; six of ten types
            // in a 66 px track gives 39 px.
            int thumbH = Math.max(6, trackH * rows / types.length);
            // With maxScroll 4 the thumb moves from trackTop (scroll 0) to trackTop+27 (scroll 4).
            int thumbY = trackTop + (trackH - thumbH) * dropdownScroll / maxScroll;
            g.m_280509_(dropdownX + DROPDOWN_W - 3, trackTop,
                    dropdownX + DROPDOWN_W - 1, trackTop + trackH, 0xFF25253A);
            g.m_280509_(dropdownX + DROPDOWN_W - 3, thumbY,
                    dropdownX + DROPDOWN_W - 1, thumbY + thumbH, 0xFF7A7AA0);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * Ticked each frame-tick with the focused child so the caret blinks.
     */
    private final CaretBlink caretBlink = new CaretBlink();

    @Override
    public void m_86600_() {
        super.m_86600_();
        caretBlink.tick(this.m_6702_());
    }

    @Override
    public boolean m_7043_() { return false; }
}

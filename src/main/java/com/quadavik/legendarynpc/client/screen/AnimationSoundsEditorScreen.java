/*
 * Edits one NPC's list of animation sounds as JSON, with a two-line block of text fields for each
 * entry inside a fixed-width panel that scrolls. Entries is a deep copy, and rebuild recreates
 * every widget from it, so each path that rebuilds (init, add, remove, scroll) first calls
 * syncFields to copy the typed text back. Save filters the list, sends it to the server with the
 * entity and definition ids, hands it to a parent NpcEditorScreen and then shows the parent again.
 * Cancel or any other close shows the parent without saving.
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
import com.quadavik.legendarynpc.network.SaveAnimationSoundsPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AnimationSoundsEditorScreen extends Screen {

    private static final Gson GSON = new GsonBuilder().create();

    private static final int PANEL_W = 440;
    private static final int HEADER = 62;
    private static final int FOOTER = 30;
    /**
     * Each entry uses 44 pixels: a 16-high top line at y, the sound line at y+20, and the space
     * below it.
     */
    private static final int ROW_H = 44;

    private final Screen parent;
    private final int entityId;
    private final String definitionId;
    private final JsonArray entries;
    /**
     * Pixel offset that moves every row up; the scroll handler clamps it between 0 and the
     * overflow of the content.
     */
    private int scroll = 0;
    private final List<Row> rows = new ArrayList<>();

    /**
     * Ties a widget to its entry index and the JSON key it edits. Field is null for the remove
     * button, so syncFields and the right-click handler skip it. BaseY already has the scroll
     * offset subtracted.
     */
    private record Row(AbstractWidget widget, int baseY, int index, String field) {}

    public AnimationSoundsEditorScreen(Screen parent, int entityId, String definitionId, JsonArray entries) {
        super(Component.m_237113_("Animation sounds"));
        this.parent = parent;
        this.entityId = entityId;
        this.definitionId = definitionId;
        // Edits touch only this copy, so the caller's array stays unchanged until save.
        this.entries = entries == null ? new JsonArray() : entries.deepCopy();
    }

    private int panelLeft() {
        return (f_96543_ - PANEL_W) / 2;
    }

    private int panelTop() {
        return Math.max(16, (f_96544_ - panelHeight()) / 2);
    }

    private int panelHeight() {
        // Capped at the screen height minus 32, with room for at least one row. Example: height
        // 300 and 5 entries give contentHeight 246 and min(268, 338) = 268, and panelTop is then
        // max(16, 16) = 16.
        return Math.min(f_96544_ - 32, HEADER + 30 + Math.max(ROW_H, contentHeight()));
    }

    private int contentHeight() {
        return entries.size() * ROW_H + 26;
    }

    /**
     * Any element that is not an object is replaced in place with an empty object, so indexes stay
     * in line with rows and callers can always add properties to the result.
     */
    private JsonObject entry(int index) {
        JsonElement e = entries.get(index);
        if (!e.isJsonObject()) {
            JsonObject o = new JsonObject();
            entries.set(index, o);
            return o;
        }
        return e.getAsJsonObject();
    }

    @Override
    protected void m_7856_() {
        // Init runs again when the window is resized. Rows still holds the old boxes at that
        // point, so their text is saved before they are replaced. On the first call rows is empty.
        syncFields();
        rebuild();
    }

    private void rebuild() {
        // Every widget and row is dropped here, so text not yet copied by syncFields is lost.
        m_169413_();
        rows.clear();
        int x = panelLeft();
        int top = panelTop();
        int h = panelHeight();
        int lx = x + 8;
        // Starting at the scroll offset puts early rows above the body band, where layoutRows
        // hides them.
        int y = top + HEADER - scroll;

        for (int i = 0; i < entries.size(); i++) {
            final int index = i;
            JsonObject o = entry(i);

            EditBox anim = field(lx + 60, y, 110, NpcEditorScreen.str(o, "animation", ""));
            anim.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Animation name this sound belongs to. The walk animation counts while the NPC moves.")));
            rows.add(new Row(anim, y, index, "animation"));

            EditBox period = field(lx + 232, y, 50, NpcEditorScreen.num(o, "period_ticks", "20"));
            period.m_257544_(Tooltip.m_257550_(Component.m_237113_("Play every N ticks while that animation runs.")));
            rows.add(new Row(period, y, index, "period_ticks"));

            EditBox offset = field(lx + 330, y, 50, NpcEditorScreen.num(o, "offset_ticks", "0"));
            offset.m_257544_(Tooltip.m_257550_(Component.m_237113_("Delay inside the period, in ticks.")));
            rows.add(new Row(offset, y, index, "offset_ticks"));

            rows.add(new Row(m_142416_(Button.m_253074_(Component.m_237113_("x"),
                            b -> remove(index)).m_252987_(x + PANEL_W - 26, y, 18, 16).m_253136_()), y, index, null));

            EditBox sound = field(lx + 60, y + 20, 346, NpcEditorScreen.str(o, "sound", ""));
            // The sound id is allowed 256 characters, against the 128 that field sets for the
            // other boxes.
            sound.m_94199_(256);
            sound.m_257544_(Tooltip.m_257550_(Component.m_237113_("Sound event id, e.g. minecraft:entity.frog.step")));
            rows.add(new Row(sound, y + 20, index, "sound"));

            y += ROW_H;
        }

        // The footer buttons do not take the scroll offset and are not in rows, so they never move
        // or hide.
        int fy = top + h - FOOTER + 6;
        m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(x + 8, fy, 60, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x + 72, fy, 60, 18).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+ sound"), b -> add())
                .m_252987_(x + 140, fy, 70, 18).m_253136_());
        layoutRows();
    }

    private EditBox field(int x, int y, int w, String value) {
        EditBox box = new EditBox(f_96547_, x, y, w, 16, Component.m_237119_());
        box.m_94199_(128);
        box.m_94144_(value);
        m_142416_(box);
        return box;
    }

    private void layoutRows() {
        int top = panelTop();
        int bodyTop = top + HEADER - 4;
        int bodyBottom = top + panelHeight() - FOOTER;
        for (Row row : rows) {
            AbstractWidget w = row.widget();
            w.m_253211_(row.baseY());
            // A row that is partly outside the band between header and footer is hidden as a
            // whole.
            w.f_93624_ = w.m_252907_() >= bodyTop && w.m_252907_() + w.m_93694_() <= bodyBottom;
        }
    }

    private void syncFields() {
        for (Row row : rows) {
            if (row.field() == null || !(row.widget() instanceof EditBox box)) {
                continue;
            }
            JsonObject o = entry(row.index());
            String v = box.m_94155_().trim();
            switch (row.field()) {
                // Numbers are parsed as doubles, clamped, then truncated. Examples: "0" becomes 1,
                // "abc" becomes 20, "2.7" becomes 2, and an offset of "-5" becomes 0. Text fields
                // are stored trimmed.
                case "period_ticks" -> o.addProperty("period_ticks", (int) Math.max(1, parse(v, 20)));
                case "offset_ticks" -> o.addProperty("offset_ticks", (int) Math.max(0, parse(v, 0)));
                default -> o.addProperty(row.field(), v);
            }
        }
    }

    private static double parse(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void add() {
        syncFields();
        JsonObject o = new JsonObject();
        o.addProperty("animation", "");
        o.addProperty("sound", "");
        o.addProperty("period_ticks", 20);
        o.addProperty("offset_ticks", 0);
        entries.add(o);
        rebuild();
    }

    private void remove(int index) {
        syncFields();
        // The index comes from the time the button was built; the check keeps a stale index from
        // throwing.
        if (index >= 0 && index < entries.size()) {
            entries.remove(index);
        }
        rebuild();
    }

    private void save() {
        syncFields();

        JsonArray cleaned = new JsonArray();
        int dropped = 0;
        for (int i = 0; i < entries.size(); i++) {
            JsonObject o = entry(i);
            String sound = NpcEditorScreen.str(o, "sound", "").trim().toLowerCase(Locale.ROOT);
            // Entries with an empty animation or sound are left out without a message and are not
            // counted in dropped.
            if (NpcEditorScreen.str(o, "animation", "").isEmpty() || sound.isEmpty()) {
                continue;
            }
            // Only sound ids that ResourceLocation rejects with null are counted and reported.
            if (ResourceLocation.m_135820_(sound) == null) {
                dropped++;
                continue;
            }
            // The lowercased, trimmed id is written back into the same object that goes into the
            // cleaned list.
            o.addProperty("sound", sound);
            cleaned.add(o);
        }
        if (dropped > 0 && Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().f_91074_.m_5661_(
                    Component.m_237113_(dropped + " sound(s) skipped: invalid sound id")
                            .m_130940_(ChatFormatting.RED), false);
        }

        ModNetwork.CHANNEL.sendToServer(
                new SaveAnimationSoundsPacket(entityId, definitionId, GSON.toJson(cleaned)));

        // Only an NpcEditorScreen parent gets the cleaned list locally; the packet is sent either
        // way.
        if (parent instanceof NpcEditorScreen editor) {
            editor.applyAnimationSoundsLocally(cleaned);
        }
        m_7379_();
    }

    @Override
    public void m_7379_() {
        // Cancel, save and any other close all lead here, and text not yet synced is discarded.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Example: 5 entries with a panel of 268 give max = 246 - 176 = 70. A delta of 1 moves the
        // rows 16 pixels toward the top of the list.
        int max = Math.max(0, contentHeight() - (panelHeight() - HEADER - FOOTER));
        int next = Math.max(0, Math.min(max, scroll - (int) (delta * 16)));
        // When the value is already at a limit nothing is rebuilt, but the event is still reported
        // as handled.
        if (next == scroll) {
            return true;
        }
        syncFields();
        scroll = next;
        rebuild();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The select-all combination is handled here for a focused edit box and consumed before
        // the default key handling.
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
        // A right-click on a visible text field clears it and focuses it.
        if (button == 1) {
            for (Row row : rows) {
                if (row.field() == null || !(row.widget() instanceof EditBox box)) {
                    continue;
                }
                if (box.f_93624_ && box.m_5953_(mouseX, mouseY)) {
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
        m_280273_(g);
        int x = panelLeft();
        int top = panelTop();
        int h = panelHeight();
        g.m_280509_(x, top, x + PANEL_W, top + h, 0xF0181828);
        g.m_280509_(x, top, x + PANEL_W, top + 1, 0xFF55556E);
        g.m_280509_(x, top + h - 1, x + PANEL_W, top + h, 0xFF55556E);
        g.m_280509_(x, top, x + 1, top + h, 0xFF55556E);
        g.m_280509_(x + PANEL_W - 1, top, x + PANEL_W, top + h, 0xFF55556E);

        g.m_280056_(f_96547_, "Animation sounds", x + 8, top + 8, 0xFFD24A, false);
        String count = entries.size() + " sound" + (entries.size() == 1 ? "" : "s");
        g.m_280056_(f_96547_, count, x + PANEL_W - 8 - f_96547_.m_92895_(count), top + 8, 0x9A9AA5, false);
        g.m_280056_(f_96547_, "A sound repeated while an animation plays. Use the walk animation for footsteps.",
                x + 8, top + 22, 0x8A8A95, false);

        g.m_280509_(x + 8, top + HEADER - 28, x + PANEL_W - 8, top + HEADER - 27, 0xFF3A3A48);
        int hy = top + HEADER - 14;
        g.m_280056_(f_96547_, "Animation", x + 68, hy, 0x8A8A95, false);
        g.m_280056_(f_96547_, "Every (t)", x + 240, hy, 0x8A8A95, false);
        g.m_280056_(f_96547_, "Offset", x + 338, hy, 0x8A8A95, false);

        int bodyTop = top + HEADER - 4;
        int bodyBottom = top + h - FOOTER;
        // Layout runs each frame before the widgets draw, so visibility always matches the current
        // panel size.
        layoutRows();

        super.m_88315_(g, mouseX, mouseY, partialTick);

        for (Row row : rows) {
            if (!"animation".equals(row.field()) && !"sound".equals(row.field())) {
                continue;
            }
            int ry = row.widget().m_252907_();
            // This uses the same band as layoutRows, with 16 as the edit box height, so a label
            // shows only beside a visible box.
            if (ry < bodyTop || ry + 16 > bodyBottom) {
                continue;
            }
            String label = "animation".equals(row.field()) ? "#" + (row.index() + 1) : "Sound";
            g.m_280056_(f_96547_, label, x + 8, ry + 4,
                    "Sound".equals(label) ? 0x8A8A95 : 0xF2A040, false);
        }

        if (entries.isEmpty()) {
            g.m_280056_(f_96547_, "No sounds yet. Press + sound.", x + 8, bodyTop + 8, 0x8A8A95, false);
        }
    }

    private final CaretBlink caretBlink = new CaretBlink();

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The caret helper is advanced once per screen tick.
        caretBlink.tick(m_6702_());
    }
}

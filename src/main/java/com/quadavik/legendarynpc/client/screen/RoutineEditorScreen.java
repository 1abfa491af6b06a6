/*
 * A client-side editor for an NPC's routines, working on a deep copy of the routines JSON array
 * and sending it to the server only on Save. Each button, scroll or tab action first calls
 * syncFields, which folds text typed into the boxes back into the copy. The action then changes
 * the JSON and calls rebuild, which throws every widget away and recreates them from the copy. Tab
 * paging uses tabFirst and revealCurrent, and point rows are shifted by scroll and hidden outside
 * the body by layoutRows. Save serializes the copy, checks its size, sends it with the tool's
 * routine index, updates a parent NpcEditorScreen and returns to the parent.
 */
package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.client.screen.widget.CaretBlink;
import com.quadavik.legendarynpc.client.screen.widget.ClickableMultiLineEditBox;
import com.quadavik.legendarynpc.network.EditRoutePacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.SaveRoutinesPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The routine editor: the NPC's routines, each a name, a loop mode, a daily active window and an
 * editable point list.
 *
 * Edited in place and saved to the server directly. Points are taken and placed with the NPC moving
 * tool in route mode; this screen manages names, windows, the per-point wait/animation/yaw and the
 * order. The whole set is re-sent on every save, which is capped by size.
 */
public class RoutineEditorScreen extends Screen {

    /**
     * Used only by save. The default builder emits compact JSON, which is what the 30000-byte cap
     * is measured against.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Panel width in pixels; the panel is centred horizontally on this.
     */
    private static final int PANEL_W = 460;
    private static final int HEADER = 112; // tabs + routine header (name, loop, tool state, fields)
    private static final int FOOTER = 30;
    /**
     * Vertical pitch of one point row: a 16-pixel widget plus a 6-pixel gap.
     */
    private static final int ROW_H = 22;

    /**
     * The loop button steps through this order and wraps around. A value not in the list counts as
     * index 0, so the next click gives "pingpong".
     */
    private static final String[] LOOPS = {"cycle", "pingpong", "once"};

    private final Screen parent;
    private final int entityId;
    private final String definitionId;

    /** Working copy of the routines array. Field widgets are synced into it before anything re-reads it. */
    private final JsonArray routines;
    /**
     * Index of the open routine, or -1 when the list is empty. routine() re-checks the bounds, so
     * a stale value yields null rather than an exception.
     */
    private int current;
    /** Which routine the moving tool edits. */
    private int toolIndex;
    /**
     * False when the screen was opened with a negative editIndex. Then no tab carries the marker,
     * the tool button stays enabled and save sends -1.
     */
    private boolean toolKnown;
    /** First routine tab drawn when they overflow the header; clamped and clicked through the < > pair. */
    private int tabFirst = 0;
    /**
     * Scroll the selected tab into view on the next rebuild. Set by adding or removing a routine;
     * switching tabs leaves the paged window alone. Consumed by the rebuild.
     */
    private boolean revealCurrent = true;

    /**
     * Pixel offset subtracted from every row's y. The scroll handler keeps it between 0 and the
     * content height minus the body height.
     */
    private int scroll = 0;

    /** One widget of a point row; baseY is its laid-out position. */
    private record Row(AbstractWidget widget, int baseY, int index, String field) {}
    /**
     * Every widget of every point row. field names the JSON key for edit boxes and is null for the
     * ^ v x buttons. syncFields reads the boxes, layoutRows repositions all of them and render
     * numbers the "x" entries.
     */
    private final List<Row> rows = new ArrayList<>();

    /** Header widgets of the current routine (name, loop, tabs...), rebuilt with it. */
    private final List<AbstractWidget> headerWidgets = new ArrayList<>();

    /**
     * These stay null when there is no routine, so syncFields skips them.
     */
    private EditBox nameBox;
    private EditBox speedBox;
    private EditBox fromBox;
    private EditBox untilBox;

    /**
     * Example: editIndex 5 with 3 routines gives toolKnown true, toolIndex 5 and current min(5, 2)
     * = 2. editIndex -1 gives toolKnown false and toolIndex 0.
     */
    public RoutineEditorScreen(final Screen parent, final int entityId, final String definitionId,
                               final JsonArray routines, final int editIndex) {
        super(Component.m_237113_("Routines"));
        this.parent = parent;
        this.entityId = entityId;
        this.definitionId = definitionId;
        // Work on a copy ; Save hands the whole array back over the wire.
        this.routines = routines == null ? new JsonArray() : routines.deepCopy();
        this.toolKnown = editIndex >= 0;
        this.toolIndex = Math.max(0, editIndex);
        this.current = this.routines.isEmpty() ? -1 : Math.min(this.toolIndex, this.routines.size() - 1);
    }

    private int panelLeft() {
        return (this.f_96543_ - PANEL_W) / 2;
    }

    /**
     * Keeps the panel at least 12 pixels below the top of the screen, even at its tallest.
     */
    private int panelTop() {
        return Math.max(12, (this.f_96544_ - panelHeight()) / 2);
    }

    /**
     * With 3 points, contentHeight is 3*22+30 = 96 and needed is 112+30+96 = 238. The result is
     * capped at the screen height minus 24, leaving 12 pixels at each end.
     */
    private int panelHeight() {
        final int footer = FOOTER;
        final int base = HEADER + footer;
        final int needed = base + Math.max(44, contentHeight());
        return Math.min(this.f_96544_ - 24, needed);
    }

    /**
     * Includes FOOTER as padding. Both panelHeight and the scroll limit read it.
     */
    private int contentHeight() {
        return points().size() * ROW_H + FOOTER;
    }

    /** The current routine object, or null when the list is empty. */
    private JsonObject routine() {
        if (this.current < 0 || this.current >= this.routines.size() || !this.routines.get(this.current).isJsonObject()) {
            return null;
        }
        return this.routines.get(this.current).getAsJsonObject();
    }

    /**
     * A missing or non-array "points" entry is replaced in place, so later additions land inside
     * the routine. With no routine, a detached empty array is returned and anything written to it
     * is lost.
     */
    private JsonArray points() {
        final JsonObject r = routine();
        if (r == null) {
            return new JsonArray();
        }
        if (!r.has("points") || !r.get("points").isJsonArray()) {
            r.add("points", new JsonArray());
        }
        return r.getAsJsonArray("points");
    }

    /**
     * An index out of range yields a detached object. A non-object entry is replaced in the array
     * by an empty object, so edits made through it are kept.
     */
    private JsonObject point(final int index) {
        final JsonArray pts = points();
        if (index < 0 || index >= pts.size()) {
            return new JsonObject();
        }
        final JsonElement e = pts.get(index);
        if (!e.isJsonObject()) {
            final JsonObject o = new JsonObject();
            pts.set(index, o);
            return o;
        }
        return e.getAsJsonObject();
    }

    @Override
    protected void m_7856_() {
        // Folds typed text into the copy first, because rebuild discards the current boxes and
        // their text.
        syncFields();
        rebuild();
    }

    /**
     * Recreates every widget from the working copy. Each caller must run syncFields beforehand, or
     * text typed since the last sync is lost.
     */
    private void rebuild() {
        this.m_169413_();
        this.rows.clear();
        this.headerWidgets.clear();
        this.nameBox = null;
        this.speedBox = null;
        this.fromBox = null;
        this.untilBox = null;

        final int x = panelLeft();
        final int top = panelTop();
        final int h = panelHeight();

        // Tab strip: one button per routine plus + and -. Many routines page through < and > so the
        // buttons never overlap the editor (only one routine is open at a time anyway).
        int tx = x + 8;
        final int ty = top + 22;
        final int tabRight = x + PANEL_W - 60; // leave room for the +, - buttons

        // Whether the tabs overflow decides the row's layout: the <  > paging pair needs room on both
        // ends, so claim it only when it's needed, and give the whole row back to tabs otherwise.
        final int firstLayout = layoutTabs(tx, tabRight, 0);
        final boolean paged = firstLayout < this.routines.size() - 1;
        tx = paged ? x + 26 : x + 8;
        final int tabsEnd = paged ? tabRight - 18 : tabRight;
        if (!paged) {
            this.tabFirst = 0;
        }
        // Clamps tabFirst to 0..size-1, which matters after a removal shrinks the list.
        this.tabFirst = Math.max(0, Math.min(this.tabFirst, Math.max(0, this.routines.size() - 1)));
        // Only an add or remove scrolls the window to the selection. Anything else keeps the user's
        // paging, so clicking through the strip with < and > doesn't fight itself.
        if (this.revealCurrent && this.current >= 0 && this.current < this.tabFirst) {
            this.tabFirst = this.current;
        }
        // Advance the window until the selected tab fits.
        int lastShown = layoutTabs(tx, tabsEnd, this.tabFirst);
        // Moves the window forward one tab at a time, re-measuring each time, until the selected
        // tab fits. The tabFirst < current condition bounds the loop.
        while (this.revealCurrent && this.current > lastShown && this.tabFirst < this.current) {
            this.tabFirst++;
            lastShown = layoutTabs(tx, tabsEnd, this.tabFirst);
        }
        this.revealCurrent = false;
        if (paged) {
            // Captures this build's last visible tab for the > handler, which runs after this
            // local scope is gone.
            final int shown = lastShown;
            final Button prev = this.m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> {
                syncFields();
                this.tabFirst = Math.max(0, this.tabFirst - 1);
                rebuild();
            }).m_252987_(x + 8, ty, 16, 16).m_253136_());
            // < is active only when tabs are hidden on the left, and > only when tabs are hidden
            // on the right.
            prev.f_93623_ = this.tabFirst > 0;
            this.headerWidgets.add(prev);
            final Button next = this.m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> {
                syncFields();
                if (shown < this.routines.size() - 1) {
                    this.tabFirst++;
                }
                rebuild();
            }).m_252987_(tabsEnd + 2, ty, 16, 16).m_253136_());
            next.f_93623_ = lastShown < this.routines.size() - 1;
            this.headerWidgets.add(next);
        }
        // Uses the same width formula as layoutTabs, capped at 110 pixels, so the drawn tabs match
        // the measured ones.
        for (int i = this.tabFirst; i <= lastShown && i < this.routines.size(); i++) {
            final int idx = i;
            final String label = tabLabel(i);
            final int w = Math.min(110, this.f_96547_.m_92895_(label) + 14);
            final Button b = this.m_142416_(Button.m_253074_(Component.m_237113_(label), btn -> {
                syncFields();
                this.current = idx;
                this.scroll = 0;
                rebuild();
            }).m_252987_(tx, ty, w, 16).m_253136_());
            // The open routine's tab is left inactive, which marks it as the selected one.
            b.f_93623_ = i != this.current;
            this.headerWidgets.add(b);
            tx += w + 2;
        }
        this.headerWidgets.add(this.m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> addRoutine())
                .m_252987_(x + PANEL_W - 48, ty, 18, 16).m_253136_()));
        final Button remove = this.m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> removeRoutine())
                .m_252987_(x + PANEL_W - 26, ty, 18, 16).m_253136_());
        remove.f_93623_ = routine() != null;
        this.headerWidgets.add(remove);

        final JsonObject r = routine();
        // With no routine, only the tab strip, + and - and the footer exist. There are no header
        // boxes or rows for syncFields to read.
        if (r == null) {
            addFooter(x, top, h);
            return;
        }

        // Routine header fields.
        int fy = top + 44;
        int lx = x + 8;
        this.nameBox = field(lx + 36, fy, 96, NpcEditorScreen.str(r, "name", "routine"));
        this.nameBox.m_94199_(64);
        this.headerWidgets.add(this.nameBox);

        // A missing "enabled" counts as true. The toggle re-reads the object after syncing instead
        // of trusting the value captured here.
        final boolean enabled = !r.has("enabled") || r.get("enabled").getAsBoolean();
        final Button enabledBtn = this.m_142416_(Button.m_253074_(
                Component.m_237113_(enabled ? "Enabled" : "Disabled"), b -> {
            syncFields();
            final boolean now = !r.has("enabled") || r.get("enabled").getAsBoolean();
            r.addProperty("enabled", !now);
            rebuild();
        }).m_252987_(lx + 140, fy, 64, 16).m_253136_());
        this.headerWidgets.add(enabledBtn);

        final String loop = NpcEditorScreen.str(r, "loop", "cycle");
        final Button loopBtn = this.m_142416_(Button.m_253074_(Component.m_237113_("Loop: " + loop), b -> {
            syncFields();
            final String cur = NpcEditorScreen.str(r, "loop", "cycle");
            int at = 0;
            for (int j = 0; j < LOOPS.length; j++) {
                if (LOOPS[j].equals(cur)) {
                    at = j;
                }
            }
            r.addProperty("loop", LOOPS[(at + 1) % LOOPS.length]);
            rebuild();
        }).m_252987_(lx + 208, fy, 92, 16).m_253136_());
        loopBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "cycle: last point leads back to the first. pingpong: walks back along the route. once: stops at the last point.")));
        this.headerWidgets.add(loopBtn);

        // Marks this routine as the tool's target and sends the current index to the server. While
        // that is already true, the button reads "Tool edits this" and is inactive.
        final Button toolBtn = this.m_142416_(Button.m_253074_(Component.m_237113_(
                this.toolKnown && this.toolIndex == this.current ? "Tool edits this" : "Edit with tool"), b -> {
            syncFields();
            this.toolKnown = true;
            this.toolIndex = this.current;
            ModNetwork.CHANNEL.sendToServer(new EditRoutePacket((byte) 4, this.current));
            rebuild();
        }).m_252987_(lx + 304, fy, 100, 16).m_253136_());
        toolBtn.f_93623_ = !this.toolKnown || this.toolIndex != this.current;
        toolBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "The moving tool in route mode adds and moves points of this routine, and the world overlay shows it.")));
        this.headerWidgets.add(toolBtn);

        // Second header row: speed and the daily active window.
        fy += 20;
        // Shown through num with "1" as the default; syncFields parses it back with 1.0 as the
        // fallback.
        this.speedBox = field(lx + 36, fy, 44, NpcEditorScreen.num(r, "speed", "1"));
        this.speedBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("Walk speed multiplier. 1 = the NPC's move speed.")));
        this.headerWidgets.add(this.speedBox);
        // A blank From or Until box removes the key again in syncFields.
        this.fromBox = field(lx + 120, fy, 60, NpcEditorScreen.str(r, "from", ""));
        this.fromBox.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Start of the daily window: day, noon, night, midnight or a tick 0-23999. Empty = always.")));
        this.headerWidgets.add(this.fromBox);
        this.untilBox = field(lx + 220, fy, 60, NpcEditorScreen.str(r, "until", ""));
        this.untilBox.m_257544_(Tooltip.m_257550_(Component.m_237113_("End of the daily window. Empty = always.")));
        this.headerWidgets.add(this.untilBox);

        // Point rows.
        int y = top + HEADER - this.scroll;
        final JsonArray pts = points();
        for (int i = 0; i < pts.size(); i++) {
            final int index = i;
            final JsonObject p = point(i);
            // These x offsets (lx+24, +72, +114, +170, +220, +314, then +360 for the buttons) line
            // up with the column labels drawn in render.
            int cx = lx + 24;
            this.rows.add(new Row(field(cx, y, 46, NpcEditorScreen.num(p, "x", "0")), y, index, "x"));
            cx += 48;
            this.rows.add(new Row(field(cx, y, 40, NpcEditorScreen.num(p, "y", "0")), y, index, "y"));
            cx += 42;
            this.rows.add(new Row(field(cx, y, 46, NpcEditorScreen.num(p, "z", "0")), y, index, "z"));
            cx += 56;
            this.rows.add(new Row(field(cx, y, 40, NpcEditorScreen.num(p, "wait", "0")), y, index, "wait"));
            cx += 50;
            this.rows.add(new Row(field(cx, y, 84, NpcEditorScreen.str(p, "animation", "")), y, index, "animation"));
            cx += 94;
            // An absent or non-primitive yaw shows as an empty box. syncFields then removes
            // "look_yaw", so empty means no yaw.
            this.rows.add(new Row(field(cx, y, 40,
                    p.has("look_yaw") && p.get("look_yaw").isJsonPrimitive() ? NpcEditorScreen.num(p, "look_yaw", "") : ""),
                    y, index, "look_yaw"));
            cx += 46;
            final Button up = this.m_142416_(Button.m_253074_(Component.m_237113_("^"), b -> movePoint(index, -1))
                    .m_252987_(cx, y, 14, 16).m_253136_());
            // ^ is disabled on the first row and v on the last, matching the bounds check in
            // movePoint.
            up.f_93623_ = index > 0;
            this.rows.add(new Row(up, y, index, null));
            final Button down = this.m_142416_(Button.m_253074_(Component.m_237113_("v"), b -> movePoint(index, 1))
                    .m_252987_(cx + 15, y, 14, 16).m_253136_());
            down.f_93623_ = index < pts.size() - 1;
            this.rows.add(new Row(down, y, index, null));
            this.rows.add(new Row(this.m_142416_(Button.m_253074_(Component.m_237113_("x"),
                    b -> removePoint(index)).m_252987_(cx + 30, y, 14, 16).m_253136_()), y, index, null));
            y += ROW_H;
        }

        addFooter(x, top, h);
        // Applies visibility now, so rows outside the body don't flash before the next render.
        layoutRows();
    }

    /** A routine's tab label; the tool's target carries a marker. */
    private String tabLabel(final int i) {
        // The default name uses the 1-based position, e.g. "routine3" for index 2. The "* " marker
        // is part of the measured label width.
        final String name = NpcEditorScreen.str(routineAt(i), "name", "routine" + (i + 1));
        return (this.toolKnown && i == this.toolIndex ? "* " : "") + name;
    }

    /** The last routine tab drawn when the strip starts at first; measures the same widths rebuild draws. */
    private int layoutTabs(final int startX, final int endX, final int first) {
        int tx = startX;
        int last = first - 1;
        for (int i = first; i < this.routines.size(); i++) {
            final int w = Math.min(110, this.f_96547_.m_92895_(tabLabel(i)) + 14);
            if (tx + w > endX) {
                break;
            }
            last = i;
            tx += w + 2;
        }
        return Math.max(last, Math.min(first, this.routines.size() - 1));
    }

    private JsonObject routineAt(final int i) {
        // A non-object entry gives a detached empty object, so tabLabel falls back to the default
        // name.
        return this.routines.get(i).isJsonObject() ? this.routines.get(i).getAsJsonObject() : new JsonObject();
    }

    private EditBox field(final int x, final int y, final int w, final String value) {
        // Every field is 16 pixels tall and has its text length set to 256. The name box calls the
        // same setter with 64 after creation.
        final EditBox box = new EditBox(this.f_96547_, x, y, w, 16, Component.m_237119_());
        box.m_94199_(256);
        box.m_94144_(value);
        this.m_142416_(box);
        return box;
    }

    private void addFooter(final int x, final int top, final int h) {
        // The button row sits 6 pixels inside the footer band at the bottom of the panel. "Add
        // point at my feet" only appears when a routine is open.
        final int fy = top + h - FOOTER + 6;
        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(x + 8, fy, 60, 18).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x + 72, fy, 60, 18).m_253136_());
        if (routine() != null) {
            final Button here = this.m_142416_(Button.m_253074_(Component.m_237113_("Add point at my feet"),
                    b -> addPointHere()).m_252987_(x + 140, fy, 130, 18).m_253136_());
            here.m_257544_(Tooltip.m_257550_(Component.m_237113_("Adds a point where you stand (unsaved until Save).")));
        }
    }

    /** Places the rows and hides the ones outside the scroll window. */
    private void layoutRows() {
        final int top = panelTop();
        final int bodyTop = top + HEADER - 4;
        final int bodyBottom = top + panelHeight() - FOOTER;
        for (final Row row : this.rows) {
            final AbstractWidget w = row.widget();
            w.m_253211_(row.baseY());
            w.f_93624_ = w.m_252907_() >= bodyTop && w.m_252907_() + w.m_93694_() <= bodyBottom;
        }
    }

    /** Folds every field back into the working copy; called before anything re-reads it. */
    private void syncFields() {
        final JsonObject r = routine();
        if (r == null) {
            return;
        }
        if (this.nameBox != null) {
            final String name = this.nameBox.m_94155_().trim();
            r.addProperty("name", name.isEmpty() ? "routine" : name);
        }
        if (this.speedBox != null) {
            r.addProperty("speed", parseDouble(this.speedBox.m_94155_(), 1.0));
        }
        if (this.fromBox != null) {
            putOrRemove(r, "from", this.fromBox.m_94155_().trim());
        }
        if (this.untilBox != null) {
            putOrRemove(r, "until", this.untilBox.m_94155_().trim());
        }
        for (final Row row : this.rows) {
            if (row.field() == null || !(row.widget() instanceof EditBox box)) {
                continue;
            }
            final JsonObject p = point(row.index());
            final String v = box.m_94155_().trim();
            switch (row.field()) {
                case "x", "y", "z" -> p.addProperty(row.field(), parseDouble(v, numOf(p, row.field())));
                case "wait" -> p.addProperty("wait", (int) Math.max(0, parseDouble(v, 0)));
                case "animation" -> putOrRemove(p, "animation", v);
                case "look_yaw" -> {
                    if (v.isEmpty()) {
                        p.remove("look_yaw");
                    } else {
                        p.addProperty("look_yaw", parseDouble(v, 0));
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Supplies the previous coordinate as the fallback, or 0.0 when the key is missing.
     */
    private static double numOf(final JsonObject o, final String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : 0.0;
    }

    private static void putOrRemove(final JsonObject o, final String key, final String value) {
        if (value == null || value.isEmpty()) {
            o.remove(key);
        } else {
            o.addProperty(key, value);
        }
    }

    /**
     * Accepts a comma as the decimal mark, so "1,5" gives 1.5. Empty or other unparsable text
     * returns the fallback.
     */
    private static double parseDouble(final String s, final double fallback) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The first routine is named "routine"; later ones use size+1, so a third routine becomes
     * "routine3". revealCurrent makes the tab strip page to the new tab.
     */
    private void addRoutine() {
        syncFields();
        final JsonObject r = new JsonObject();
        r.addProperty("name", this.routines.isEmpty() ? "routine" : "routine" + (this.routines.size() + 1));
        r.addProperty("enabled", true);
        r.addProperty("loop", "cycle");
        r.addProperty("speed", 1.0);
        r.add("points", new JsonArray());
        this.routines.add(r);
        this.current = this.routines.size() - 1;
        this.revealCurrent = true;
        this.scroll = 0;
        rebuild();
    }

    /**
     * Keeps toolIndex on the same routine. Removing index 1 while the tool edits 3 shifts it to 2.
     * Removing the tool's own routine leaves the index on the routine that slid into its place,
     * clamped to the last one.
     */
    private void removeRoutine() {
        if (routine() == null) {
            return;
        }
        this.routines.remove(this.current);
        if (this.current < this.toolIndex) {
            this.toolIndex--;
        }
        if (this.toolIndex >= this.routines.size()) {
            this.toolIndex = Math.max(0, this.routines.size() - 1);
        }
        // Removing index 2 of 3 leaves current at min(2, 1) = 1; removing the only routine sets
        // -1.
        this.current = this.routines.isEmpty() ? -1 : Math.min(this.current, this.routines.size() - 1);
        this.revealCurrent = true;
        this.scroll = 0;
        rebuild();
    }

    /** Adds a point where the local player stands. Unsaved until Save. */
    private void addPointHere() {
        syncFields();
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || routine() == null) {
            return;
        }
        final JsonObject p = new JsonObject();
        p.addProperty("x", Math.round(mc.f_91074_.m_20185_() * 100.0) / 100.0);
        p.addProperty("y", Math.round(mc.f_91074_.m_20186_() * 100.0) / 100.0);
        p.addProperty("z", Math.round(mc.f_91074_.m_20189_() * 100.0) / 100.0);
        p.addProperty("wait", 0);
        points().add(p);
        rebuild();
    }

    /**
     * Swaps the point with its neighbour; index 2 with delta -1 swaps entries 1 and 2. A move past
     * either end does nothing beyond the sync.
     */
    private void movePoint(final int index, final int delta) {
        syncFields();
        final JsonArray pts = points();
        final int to = index + delta;
        if (to < 0 || to >= pts.size()) {
            return;
        }
        final JsonElement a = pts.get(index);
        final JsonElement b = pts.get(to);
        pts.set(index, b);
        pts.set(to, a);
        rebuild();
    }

    /**
     * Later points shift down one index; the rebuild renumbers their rows and handlers.
     */
    private void removePoint(final int index) {
        syncFields();
        final JsonArray pts = points();
        if (index < 0 || index >= pts.size()) {
            return;
        }
        pts.remove(index);
        rebuild();
    }

    /**
     * Sends the whole routines array back to the server.
     *
     * A set over 30000 bytes of JSON is refused with a chat line instead of being sent.
     */
    private void save() {
        syncFields();
        final String json = GSON.toJson(this.routines);
        if (json.getBytes(StandardCharsets.UTF_8).length > 30000) {
            final Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5661_(Component.m_237113_("Too many points to save from this menu. "
                        + "Split the route into several routines, or edit points with the moving tool.")
                        .m_130940_(ChatFormatting.RED), false);
            }
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new SaveRoutinesPacket(this.entityId, this.definitionId, json,
                this.toolKnown ? this.toolIndex : -1));
        // Apply to the open editor too, so it reflects the save.
        if (this.parent instanceof NpcEditorScreen editor) {
            editor.applyRoutinesLocally(this.routines);
        }
        m_7379_();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        final int max = Math.max(0, contentHeight() - (panelHeight() - HEADER - FOOTER));
        final int next = Math.max(0, Math.min(max, this.scroll - (int) (delta * 16)));
        if (next == this.scroll) {
            return true;
        }
        syncFields();
        this.scroll = next;
        rebuild();
        return true;
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // Only a focused EditBox takes the combo; otherwise the key goes to the default handling.
        if (ClickableMultiLineEditBox.isSelectAllCombo(keyCode, scanCode)
                && m_7222_() instanceof EditBox box && box.m_93696_()) {
            // Select all: cursor to the end, highlight back to the start.
            box.m_94201_();
            box.m_94208_(0);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        if (button == 1) {
            for (final Row row : this.rows) {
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
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        // Draws the background, then the panel fill and its four 1-pixel border lines.
        this.m_280273_(g);

        final int x = panelLeft();
        final int top = panelTop();
        final int h = panelHeight();
        g.m_280509_(x, top, x + PANEL_W, top + h, 0xF0181828);
        g.m_280509_(x, top, x + PANEL_W, top + 1, 0xFF55556E);
        g.m_280509_(x, top + h - 1, x + PANEL_W, top + h, 0xFF55556E);
        g.m_280509_(x, top, x + 1, top + h, 0xFF55556E);
        g.m_280509_(x + PANEL_W - 1, top, x + PANEL_W, top + h, 0xFF55556E);

        // The definition id is right-aligned by measuring its width from the panel's right edge.
        g.m_280056_(this.f_96547_, "Routines", x + 8, top + 8, 0xFFD24A, false);
        final String right = this.definitionId;
        g.m_280056_(this.f_96547_, right, x + PANEL_W - 8 - this.f_96547_.m_92895_(right), top + 8, 0x9A9AA5, false);

        final JsonObject r = routine();
        final int lx = x + 8;
        if (r == null) {
            g.m_280056_(this.f_96547_, "No routine yet. Press + to add one, then place points with the moving tool (V).",
                    lx, top + 50, 0x8A8A95, false);
        } else {
            // Labels above the header fields.
            g.m_280056_(this.f_96547_, "Name", lx, top + 48, 0xC0C0C8, false);
            g.m_280056_(this.f_96547_, "Speed", lx, top + 68, 0xC0C0C8, false);
            g.m_280056_(this.f_96547_, "From", lx + 90, top + 68, 0xC0C0C8, false);
            g.m_280056_(this.f_96547_, "Until", lx + 188, top + 68, 0xC0C0C8, false);
            final String hint = "* = routine the tool edits. Points are absolute world coordinates.";
            g.m_280056_(this.f_96547_, hint, lx, top + 88, 0x6E6E7A, false);

            // Point column header.
            final int hy = top + HEADER - 12;
            g.m_280509_(lx, hy - 3, x + PANEL_W - 8, hy - 2, 0xFF3A3A48);
            g.m_280056_(this.f_96547_, "#", lx, hy, 0x8A8A95, false);
            g.m_280056_(this.f_96547_, "X", lx + 24, hy, 0x8A8A95, false);
            g.m_280056_(this.f_96547_, "Y", lx + 72, hy, 0x8A8A95, false);
            g.m_280056_(this.f_96547_, "Z", lx + 114, hy, 0x8A8A95, false);
            g.m_280056_(this.f_96547_, "Wait(t)", lx + 166, hy, 0x8A8A95, false);
            g.m_280056_(this.f_96547_, "Animation", lx + 220, hy, 0x8A8A95, false);
            g.m_280056_(this.f_96547_, "Yaw", lx + 314, hy, 0x8A8A95, false);
        }

        // Clip point rows to the footer.
        final int bodyTop = top + HEADER - 4;
        final int bodyBottom = top + h - FOOTER;
        layoutRows();
        super.m_88315_(g, mouseX, mouseY, partialTick);

        if (r != null) {
            // Row numbers, drawn only for rows inside the scroll window.
            for (final Row row : this.rows) {
                // Only the first widget of each row, the "x" field, carries the row number, so
                // each row is numbered once.
                if (!"x".equals(row.field())) {
                    continue;
                }
                final int ry = row.widget().m_252907_();
                // Uses the fixed 16-pixel field height to match layoutRows' visibility test.
                if (ry >= bodyTop && ry + 16 <= bodyBottom) {
                    g.m_280056_(this.f_96547_, String.valueOf(row.index() + 1), lx, ry + 4, 0xF2A040, false);
                }
            }
            if (points().isEmpty()) {
                g.m_280056_(this.f_96547_, "No points. Use the moving tool in route mode or 'Add point at my feet'.",
                        lx, bodyTop + 8, 0x8A8A95, false);
            }
        }

    }

    /**
     * Advanced once per screen tick, after the default tick.
     */
    private final CaretBlink caretBlink = new CaretBlink();

    @Override
    public void m_86600_() {
        super.m_86600_();
        caretBlink.tick(m_6702_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

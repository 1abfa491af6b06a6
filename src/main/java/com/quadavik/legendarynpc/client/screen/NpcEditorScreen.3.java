package com.quadavik.legendarynpc.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.config.BoardDefinition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Editor screen for an NPC, including the board editor with its interactive
 * preview, item picker and trade popup.
 */
public class NpcEditorScreen extends Screen {

    private int panelWidth;
    private int panelHeight;

    /** Parsed boards config; {@code null} until it is parsed. */
    private JsonObject boardsRoot = null;
    /** Selected id within {@link #boardsRoot}; {@code null} when none is selected. */
    private String selectedBoard = null;
    private int panelLeft, panelTop;
    /** Top of the body below the tab row. */
    private int bodyTop;
    /** Interactive preview of the selected board. */
    private BoardScreen boardPreview = null;

    /** Search text of the item picker. */
    private String boardPickerQuery = "";
    /** Vertical scroll offset of the item picker grid, in pixels. */
    private float boardPickerScroll = 0.0F;
    /** Items matching {@link #boardPickerQuery}. */
    private final List<ItemStack> boardPickerResults = new ArrayList<>();
    /** Every item the picker can offer, collected once. */
    private static List<ItemStack> allCreativeItems = null;
    /** Stack stuck to the cursor, or empty. */
    private ItemStack heldStack = ItemStack.f_41583_;

    /** Text-field contents by state key. */
    private final Map<String, String> textState = new LinkedHashMap<>();

    private static final String[] BOARD_COLORS = {"red", "blue", "yellow", "green"};

    private static final ResourceLocation TRADING_ATLAS =
            new ResourceLocation("legendarynpc", "textures/gui/trading.png");
    /** Popup offsets for the XP / max-sells / level fields. */
    private static final int[] TP_FIELD_DY = {8, 27, 46};

    /** Index of the trade whose popup is open, or -1 when none is. */
    private int tradePopupIndex = -1;
    private int tradePopupX = 0, tradePopupY = 0;
    private EditBox tradePopupXp = null, tradePopupStock = null, tradePopupLevel = null;
    /** Whether the picker scrollbar is being dragged. */
    private boolean draggingPickerBar = false;

    /**
     * Writes each trade's XP / max-sells (and, on leveled boards, level) entries
     * from {@link #textState} back into the selected board.
     */
    private void captureTradeFields() {
        if (selectedBoard == null) return;
        // Indices count only the object entries flatTrades keeps, so "trade.<i>" keys follow that
        // filtered order. Rewriting the trades therefore also drops any non-object entries from
        // the board.
        com.google.gson.JsonArray flat = flatTrades();
        boolean changed = false;
        for (int i = 0; i < flat.size(); i++) {
            if (!flat.get(i).isJsonObject()) continue;
            JsonObject trade = flat.get(i).getAsJsonObject();
            changed |= putTradeInt(trade, "xp", "trade." + i + ".xp", 0, true);
            changed |= putTradeInt(trade, "max_sells", "trade." + i + ".max_sells", 0, true);
            if (boardIsLeveled()) {
                changed |= putTradeInt(trade, "level", "trade." + i + ".level", 1, false);
            }
        }
        // Writes only when at least one state key existed, so a board with no trade fields in
        // textState keeps its trades array untouched.
        if (changed) writeTrades(flat);
    }

    /**
     * Writes a trade's numeric field from {@code textState} into {@code trade}.
     * When {@code dropDefault} is set a value equal to {@code def} removes the
     * key. Returns false when no state entry exists for {@code stateKey}.
     */
    private boolean putTradeInt(JsonObject trade, String key, String stateKey, int def, boolean dropDefault) {
        String raw = textState.get(stateKey);
        if (raw == null) return false;
        int value;
        try {
            value = Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            // Unparseable text falls back to the default. With dropDefault set, the key is then
            // removed rather than stored.
            value = def;
        }
        if (dropDefault && value == def) {
            trade.remove(key);
        } else {
            trade.addProperty(key, value);
        }
        return true;
    }

    /** Whether the selected board's {@code leveling} mode is "unlock". */
    private boolean boardIsLeveled() {
        // Compared case-insensitively. A missing leveling value counts as "open", so the board is
        // not leveled.
        return "unlock".equalsIgnoreCase(str(board(selectedBoard), "leveling", "open"));
    }

    /** Copies of the selected board's trade objects, in order. */
    private JsonArray flatTrades() {
        JsonObject b = board(selectedBoard);
        JsonArray out = new JsonArray();
        if (b.has("trades") && b.get("trades").isJsonArray()) {
            for (JsonElement el : b.getAsJsonArray("trades")) {
                if (el.isJsonObject()) out.add(el.getAsJsonObject().deepCopy());
            }
        }
        return out;
    }

    /** Replaces the selected board's trades. */
    private void writeTrades(JsonArray flat) {
        board(selectedBoard).add("trades", flat);
    }

    /** Turns every bare-string "cost" on the selected board's trades into an array. */
    private void normalizeTradeCosts() {
        if (selectedBoard == null) return;
        JsonObject board = board(selectedBoard);
        if (!board.has("trades") || !board.get("trades").isJsonArray()) return;
        for (JsonElement el : board.getAsJsonArray("trades")) {
            if (!el.isJsonObject()) continue;
            JsonObject trade = el.getAsJsonObject();
            // Mutates the board in place. A bare empty string becomes an empty array.
            if (trade.has("cost") && !trade.get("cost").isJsonArray()) {
                JsonArray cost = new JsonArray();
                String spec = str(trade, "cost", "");
                if (!spec.isEmpty()) cost.add(spec);
                trade.add("cost", cost);
            }
        }
    }

    /**
     * Preview slot value for a trade: slot 2 is the result, any other slot the
     * trade's first cost entry.
     */
    private ItemStack slotStack(JsonObject trade, int slot) {
        if (slot == 2) {
            return BoardDefinition.parseItem(str(trade, "result", ""));
        }
        // The cost may be stored as a bare string or as an array; its first entry is shown.
        if (!trade.has("cost")) return ItemStack.f_41583_;
        String spec = trade.get("cost").isJsonArray()
                ? (trade.getAsJsonArray("cost").isEmpty() ? "" : trade.getAsJsonArray("cost").get(0).getAsString())
                : str(trade, "cost", "");
        return BoardDefinition.parseItem(spec);
    }

    /**
     * Stores a single stack into one preview slot. Slot 2 writes the result; any
     * other slot writes the cost as a single-element array. An empty stack
     * removes the field.
     */
    private void setSlotStack(JsonObject trade, int slot, ItemStack stack) {
        String spec = BoardDefinition.describeItem(stack);
        String key = slot == 2 ? "result" : "cost";
        if (spec.isEmpty()) {
            trade.remove(key);
            return;
        }
        if (slot == 2) {
            trade.addProperty(key, spec);
            return;
        }
        com.google.gson.JsonArray cost = new com.google.gson.JsonArray();
        cost.add(spec);
        // The cost becomes a one-element array, so any further cost entries on the trade are
        // discarded.
        trade.add(key, cost);
    }

    /** Cycles the {@code color} board option through the four board colors. */
    private static String nextBoardColor(String current) {
        for (int i = 0; i < BOARD_COLORS.length; i++) {
            if (BOARD_COLORS[i].equalsIgnoreCase(current)) {
                return BOARD_COLORS[(i + 1) % BOARD_COLORS.length];
            }
        }
        // A null or unrecognised color restarts the cycle at "red".
        return BOARD_COLORS[0];
    }

    /** Adds a fresh, empty board under an unused id and selects it. */
    private void addBoard() {
        // The current board's fields are saved before the selection moves to the new board.
        captureBoardFields();
        parseBoardsRoot();
        String base = "board";
        // Starts at count + 1 and counts up past taken ids. For example, with three boards it
        // tries "board4", then "board5".
        int n = boardIds().size() + 1;
        String id = base + n;
        while (boardsRoot.has(id)) {
            id = base + (++n);
        }
        JsonObject fresh = new JsonObject();
        fresh.addProperty("leveling", "open");
        fresh.addProperty("color", "red");
        fresh.addProperty("restock_time", 0);
        fresh.add("trades", new com.google.gson.JsonArray());
        boardsRoot.add(id, fresh);
        selectedBoard = id;
        m_232761_();
    }

    /** Deletes the selected board and lets another one be selected. */
    private void deleteBoard() {
        if (selectedBoard == null || boardsRoot == null) return;
        boardsRoot.remove(selectedBoard);
        selectedBoard = null;
        ensureBoardSelected();
        // The popup and preview scroll referred to the deleted board, so both are reset.
        tradePopupIndex = -1;
        boardPreviewScroll = 0;
        m_232761_();
    }

    /**
     * Renames the selected board to the id entered in the Board ID field,
     * preserving its position in the order. Ignored when blank, unchanged, or a
     * {@code _}-prefixed id.
     */
    private void applyBoardIdField() {
        String next = textState.getOrDefault("board.id", "").trim();
        if (next.isEmpty() || next.equals(selectedBoard) || next.startsWith("_")) return;
        // An id already in use is refused, so renaming can never overwrite another board.
        if (boardsRoot.has(next)) return; // would collide — leave the id unchanged
        JsonObject rebuilt = new JsonObject();
        // Rebuilding into a fresh object keeps the renamed board at its old position. Removing the
        // key and adding the new one would move it to the end, since Gson objects keep insertion
        // order.
        for (String key : new java.util.ArrayList<>(boardsRoot.keySet())) {
            if (key.equals(selectedBoard)) rebuilt.add(next, boardsRoot.get(key));
            else rebuilt.add(key, boardsRoot.get(key));
        }
        boardsRoot = rebuilt;
        selectedBoard = next;
    }

    /** Writes the selected board's option fields from {@link #textState}. */
    private void captureBoardFields() {
        if (selectedBoard == null || boardsRoot == null) return;
        captureState();
        captureTradeFields();
        // The rename runs before the lookup below, so b is fetched under the possibly new
        // selectedBoard.
        applyBoardIdField();
        JsonObject b = board(selectedBoard);
        // The title is trimmed and the message is not, so a message keeps its surrounding
        // whitespace but is still removed when completely empty.
        String title = textState.getOrDefault("board.title", "").trim();
        if (title.isEmpty()) {
            b.remove("title");
        } else {
            b.addProperty("title", title);
        }
        String message = textState.getOrDefault("board.message", "");
        if (message.isEmpty()) {
            b.remove("message");
        } else {
            b.addProperty("message", message);
        }
        // Board ints are always written. Blank or non-numeric text stores the default (for example
        // max_level 10) instead of removing the key, unlike title and message.
        putBoardInt(b, "restock_time", 0);
        putBoardInt(b, "start_level", 0);
        putBoardInt(b, "max_level", 10);
        putBoardInt(b, "levelup_xp", 0);
        putBoardInt(b, "xp_added_per_level", 0);
    }

    private void putBoardInt(JsonObject b, String key, int def) {
        try {
            b.addProperty(key, Integer.parseInt(textState.getOrDefault("board." + key, "").trim()));
        } catch (NumberFormatException ignored) {
            b.addProperty(key, def);
        }
    }

    /**
     * X where the interactive board preview column starts, right of both the
     * editor fields with their help markers and the button row.
     */
    private int boardPreviewLeft() {
        int lx = panelLeft + 8;
        // Example: lx = panelLeft + 8 gives helpRight = lx + 195 and buttonRight = lx + 216. The
        // button row wins, so the preview starts at panelLeft + 229.
        int fieldRight = lx + 96 + 90;
        int helpRight = fieldRight + 3 + 6;
        int buttonRight = lx + 124 + 92;
        return Math.max(helpRight, buttonRight) + 5;
    }

    /** Scroll offset of the board preview. */
    private int boardPreviewScroll = 0;

    /** Whether the board-trade popup is currently shown. */
    private boolean tradePopupOpen() { return tradePopupIndex >= 0; }

    /**
     * Opens the board-trade popup beside a card. Captures the board fields first,
     * since opening the popup rebuilds the widget tree.
     */
    private void openTradePopup(int index, int cardX, int cardY) {
        // The fields are captured before the index changes, so the edits are saved against the
        // board they were made on.
        captureBoardFields();
        tradePopupIndex = index;
        // Keeps the 127×78 popup at least 4 px inside f_96543_ / f_96544_. For example, with cardX
        // 400 and f_96543_ 427 it sits at min(424, 296) = 296.
        tradePopupX = Math.min(cardX + 24, f_96543_ - 127 - 4);
        tradePopupY = Math.min(cardY, f_96544_ - 78 - 4);
        m_232761_();
    }

    /** Builds the popup's XP / max-sells / level fields and focuses the first. */
    private void buildTradePopup() {
        // Clears the previous popup's boxes first, so a failed rebuild leaves nothing stale to
        // render or save.
        tradePopupXp = tradePopupStock = tradePopupLevel = null;
        if (!tradePopupOpen()) return;
        com.google.gson.JsonArray flat = flatTrades();
        // The stored index may no longer point at an object trade, for example after trades were
        // removed. In that case the popup closes instead.
        if (tradePopupIndex >= flat.size() || !flat.get(tradePopupIndex).isJsonObject()) {
            tradePopupIndex = -1;
            return;
        }
        JsonObject trade = flat.get(tradePopupIndex).getAsJsonObject();
        tradePopupXp = makePopupField(0, num(trade, "xp", "0"));
        tradePopupStock = makePopupField(1, num(trade, "max_sells", "0"));
        tradePopupLevel = makePopupField(2, num(trade, "level", "1"));
        m_7522_(tradePopupXp);
        tradePopupXp.m_93692_(true);
    }

    /** One numeric popup field at {@code TP_FIELD_DY[row]}. */
    private EditBox makePopupField(int row, String value) {
        EditBox box = new EditBox(f_96547_, tradePopupX + 8,
                tradePopupY + TP_FIELD_DY[row], 43, 18, Component.m_237119_());
        box.m_94182_(false);
        box.m_94199_(6);
        // Only up to six digits are accepted, so no sign can be typed and the value is at most
        // 999999. Empty text falls back to the default when the popup closes.
        box.m_94153_(text -> text.isEmpty() || text.matches("\\d{1,6}"));
        box.m_94144_(value);
        m_142416_(box);
        return box;
    }

    /** Writes popup fields back into the trade, then hides the popup. */
    private void closeTradePopup() {
        if (!tradePopupOpen()) return;
        com.google.gson.JsonArray flat = flatTrades();
        if (tradePopupIndex < flat.size() && flat.get(tradePopupIndex).isJsonObject()) {
            JsonObject trade = flat.get(tradePopupIndex).getAsJsonObject();
            applyPopupInt(trade, "xp", tradePopupXp, 0, true);
            applyPopupInt(trade, "max_sells", tradePopupStock, 0, true);
            // Level 1 is removed only on boards that are not leveled. A leveled board keeps an
            // explicit "level": 1.
            applyPopupInt(trade, "level", tradePopupLevel, 1, !boardIsLeveled());
            writeTrades(flat);
            markBoardsDirty();
        }
        tradePopupIndex = -1;
        m_232761_();
    }

    /** Drops the trade behind the popup from the board, then hides the popup. */
    private void deleteTradeFromPopup() {
        if (!tradePopupOpen()) return;
        int index = tradePopupIndex;
        // The index is cleared before the trades shift, so the popup cannot reopen on the trade
        // that moves into this slot. The popup's field values are discarded, not saved.
        tradePopupIndex = -1;
        com.google.gson.JsonArray flat = flatTrades();
        if (index >= 0 && index < flat.size()) {
            flat.remove(index);
            writeTrades(flat);
            markBoardsDirty();
        }
        m_232761_();
    }

    /**
     * Writes a popup field's number into the trade; with {@code dropDefault} a
     * value equal to {@code def} removes the key.
     */
    private void applyPopupInt(JsonObject trade, String key, EditBox box, int def, boolean dropDefault) {
        if (box == null) return;
        int value;
        try {
            value = Integer.parseInt(box.m_94155_().trim());
        } catch (NumberFormatException e) {
            value = def;
        }
        if (dropDefault && value == def) trade.remove(key);
        else trade.addProperty(key, value);
    }

    /** Draws the trade popup background and its fields above the board preview. */
    private void renderTradePopup(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!tradePopupOpen()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 350);
        // The 127×78 region at (300, 15) of the 512×512 atlas matches the size used when clamping
        // the popup position.
        g.m_280163_(TRADING_ATLAS, tradePopupX, tradePopupY, 300, 15,
                127, 78, 512, 512);
        g.m_280168_().m_85849_();
        g.m_280168_().m_85836_();
        // The fields use a larger offset (360) than the background (350), so they layer over it.
        // The held stack uses 400 and stays above both.
        g.m_280168_().m_252880_(0, 0, 360);
        if (tradePopupXp != null) tradePopupXp.m_88315_(g, mouseX, mouseY, partialTick);
        if (tradePopupStock != null) tradePopupStock.m_88315_(g, mouseX, mouseY, partialTick);
        if (tradePopupLevel != null) tradePopupLevel.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
    }

    /** Item-picker rect in the empty space right of the preview, or {@code null}
     * when the panel is too narrow for it to be useful. */
    private int[] boardPickerBounds() {
        // 272 is the preview width, plus a 12 px gap. The picker takes what remains up to the
        // panel's right edge and is hidden below 60×60.
        int x = boardPreviewLeft() + 272 + 12;
        int y = bodyTop + 30;
        int w = panelLeft + panelWidth - 8 - x;
        int h = panelTop + panelHeight - 34 - y;
        return (w < 60 || h < 60) ? null : new int[]{x, y, w, h};
    }

    /** Rebuilds the searchable creative-tab item list for the picker. */
    private void refreshBoardPicker() {
        // Collect the creative tabs' items once.
        if (allCreativeItems == null || allCreativeItems.isEmpty()) {
            allCreativeItems = new java.util.ArrayList<>();
            try {
                for (net.minecraft.world.item.CreativeModeTab tab
                        : net.minecraft.world.item.CreativeModeTabs.m_257478_()) {
                    // Only CATEGORY tabs contribute items.
                    if (tab.m_257962_() != net.minecraft.world.item.CreativeModeTab.Type.CATEGORY) continue;
                    allCreativeItems.addAll(tab.m_260957_());
                }
            } catch (Throwable ignored) {
                // fall through to the registry fallback below
            }
            // If tab collection threw or yielded nothing, every registered item except f_41852_ is
            // offered instead.
            if (allCreativeItems.isEmpty()) { // fallback: every registered item
                for (net.minecraft.world.item.Item item
                        : net.minecraftforge.registries.ForgeRegistries.ITEMS) {
                    if (item != net.minecraft.world.item.Items.f_41852_) allCreativeItems.add(new ItemStack(item));
                }
            }
        }
        boardPickerResults.clear();
        String q = boardPickerQuery.toLowerCase(java.util.Locale.ROOT).trim();
        for (ItemStack stack : allCreativeItems) {
            // Matches either the lowercased display name or the registry id. An empty query keeps
            // every item.
            if (!q.isEmpty() && !stack.m_41786_().getString().toLowerCase(java.util.Locale.ROOT).contains(q)
                    && !String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS
                            .getKey(stack.m_41720_())).contains(q)) continue;
            boardPickerResults.add(stack);
        }
    }

    /** Shared geometry for a picker scrollbar (null when content fits). */
    private int[] boardPickerScrollGeometry() {
        int[] pb = boardPickerBounds();
        if (pb == null) return null;
        int gx = pb[0];
        int gy = pb[1] + 20;
        int gw = pb[2];
        int gh = pb[3] - 20;
        if (gh < 20) return null;
        int cols = Math.max(1, (gw - 6) / 18);
        int rows = (boardPickerResults.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows * 18 - gh + 4);
        if (maxScroll <= 0) return null;
        // The bar height is proportional to the visible share. For example, 100 results in 6
        // columns make 17 rows = 306 px; with gh 200, maxScroll = 306 - 200 + 4 = 110 and barH =
        // 40000 / 306 = 130.
        int barH = Math.max(8, gh * gh / Math.max(1, rows * 18));
        return new int[]{gx, gy, gw, gh, maxScroll, barH};
    }

    /** Jumps the picker scroll to the drag point. */
    private void setPickerScrollFromMouse(double mouseY) {
        int[] geo = boardPickerScrollGeometry();
        if (geo == null) return;
        int gy = geo[1], gh = geo[3], maxScroll = geo[4], barH = geo[5];
        int travel = Math.max(1, gh - barH);
        // Centers the bar on the cursor and maps its travel (gh - barH, for example 70) onto
        // 0..maxScroll, clamped at both ends.
        float t = (float) ((mouseY - gy - barH / 2.0) / travel);
        boardPickerScroll = Math.max(0, Math.min(maxScroll, t * maxScroll));
    }

    /** Starts a drag if a left-click lands on the picker scrollbar. */
    private boolean clickPickerScrollbar(double mouseX, double mouseY) {
        int[] geo = boardPickerScrollGeometry();
        if (geo == null) return false;
        int gx = geo[0], gy = geo[1], gw = geo[2], gh = geo[3];
        // The scrollbar is the rightmost 5 px column of the grid.
        if (mouseX < gx + gw - 5 || mouseX >= gx + gw) return false;
        if (mouseY < gy || mouseY >= gy + gh) return false;
        draggingPickerBar = true;
        setPickerScrollFromMouse(mouseY);
        return true;
    }

    /** Renders the item picker grid in {@link #boardPickerBounds()}. */
    private void renderBoardPicker(GuiGraphics g, int mouseX, int mouseY) {
        int[] pb = boardPickerBounds();
        if (pb == null) return;
        int gx = pb[0];
        int gy = pb[1] + 20; // below the search box
        int gw = pb[2];
        int gh = pb[3] - 20;
        if (gh < 20) return;
        g.m_280509_(gx, gy, gx + gw, gy + gh, 0x60000000);
        g.m_280509_(gx, gy, gx + gw, gy + 1, 0xFF3A3A48);
        g.m_280509_(gx, gy + gh - 1, gx + gw, gy + gh, 0xFF3A3A48);
        int cols = Math.max(1, (gw - 6) / 18);
        int rows = (boardPickerResults.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows * 18 - gh + 4);
        // Clamped every frame because a narrower search can shrink the results below the current
        // scroll.
        boardPickerScroll = Math.max(0, Math.min(maxScroll, boardPickerScroll));

        ItemStack hovered = ItemStack.f_41583_;
        g.m_280588_(gx, gy, gx + gw, gy + gh);
        for (int i = 0; i < boardPickerResults.size(); i++) {
            int ix = gx + 3 + (i % cols) * 18;
            int iy = gy + 2 + (i / cols) * 18 - Math.round(boardPickerScroll);
            // Cells entirely outside the grid are skipped. Partly visible ones are drawn and cut
            // by the clip.
            if (iy + 16 < gy || iy > gy + gh) continue; // whole cell scrolled out
            ItemStack stack = boardPickerResults.get(i);
            // A cell is hoverable only inside the clip — the scissor cuts the
            // rendering but not mouse hit-testing, so rows scrolled out of view
            // would otherwise still grab tooltips.
            if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16
                    && mouseY >= gy && mouseY < gy + gh) {
                g.m_280509_(ix - 1, iy - 1, ix + 17, iy + 17, 0x8033334F);
                hovered = stack;
            }
            g.m_280480_(stack, ix, iy);
        }
        g.m_280618_();

        if (maxScroll > 0) {
            int barH = Math.max(8, gh * gh / (rows * 18));
            int barY = gy + Math.round((gh - barH) * (boardPickerScroll / maxScroll));
            int barX = gx + gw - 5;
            boolean overBar = mouseX >= barX && mouseX < gx + gw && mouseY >= gy && mouseY < gy + gh;
            g.m_280509_(barX, gy, gx + gw, gy + gh, 0x40000000);
            g.m_280509_(barX, barY, gx + gw, barY + barH, (draggingPickerBar || overBar) ? 0xFF8888BB : 0xFF555577);
        }

        // The tooltip is suppressed while a stack is held on the cursor.
        if (!hovered.m_41619_() && heldStack.m_41619_()) {
            g.m_280153_(f_96547_, hovered, mouseX, mouseY);
        }
    }

    /** Draws the held stack stuck to the cursor. */
    private void renderBoardDrag(GuiGraphics g, int mouseX, int mouseY) {
        if (heldStack.m_41619_()) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        // The offset of 8 centers the 16 px icon on the cursor.
        g.m_280480_(heldStack, mouseX - 8, mouseY - 8);
        BoardScreen.renderCount(g, f_96547_, heldStack, mouseX - 8, mouseY - 8);
        g.m_280168_().m_85849_();
    }

    /**
     * Click in the interactive preview: left click picks a stack up / applies the
     * held one, right click with an empty hand wipes the slot. Returns true when
     * the click landed on a preview slot.
     */
    private boolean clickPreviewSlot(double mouseX, double mouseY, int button) {
        if (boardPreview == null) return false;
        int[] hit = boardPreview.slotAt(mouseX, mouseY);
        if (hit == null) return false; // not on a slot

        // Save the open fields first; the rebuild after the click would drop them.
        captureBoardFields();
        com.google.gson.JsonArray flat = flatTrades();
        int tradeIndex = tradeIndexFromPreview(hit[0]);
        if (tradeIndex < 0 || tradeIndex >= flat.size() || !flat.get(tradeIndex).isJsonObject()) {
            // The click is still consumed when the slot maps to no trade, so it does not fall
            // through to other handlers.
            return true;
        }
        JsonObject trade = flat.get(tradeIndex).getAsJsonObject();
        // Preview column 1 is the result slot (2). Every other column edits the cost through slot
        // 0.
        int slot = hit[1] == 1 ? 2 : 0;
        if (button == 1) { // right click with an empty hand wipes the slot
            if (heldStack.m_41619_()) {
                setSlotStack(trade, slot, ItemStack.f_41583_);
                writeTrades(flat);
                markBoardsDirty();
                m_232761_();
            }
            // A right click while holding a stack changes nothing but is still consumed.
            return true;
        }
        // Left click: place the held stack, or pick up the slot's contents.
        if (!heldStack.m_41619_()) {
            setSlotStack(trade, slot, heldStack.m_41777_());
            heldStack = ItemStack.f_41583_;
        } else {
            ItemStack existing = slotStack(trade, slot);
            if (existing.m_41619_()) return true; // empty slot + empty hand — nothing to do
            heldStack = existing.m_41777_();
            setSlotStack(trade, slot, ItemStack.f_41583_);
        }
        writeTrades(flat);
        markBoardsDirty();
        m_232761_();
        return true;
    }

    /**
     * Click in the picker: left takes the item (or adds to a matching held stack),
     * right click clears the held stack.
     */
    private boolean clickBoardPicker(double mouseX, double mouseY, int button) {
        if (button == 0 && clickPickerScrollbar(mouseX, mouseY)) return true;
        int[] pb = boardPickerBounds();
        if (pb == null) return false;
        int gx = pb[0];
        int gy = pb[1] + 20;
        int gw = pb[2];
        int gh = pb[3] - 20;
        if (mouseX < gx || mouseX >= gx + gw || mouseY < gy || mouseY >= gy + gh) return false;
        int cols = Math.max(1, (gw - 6) / 18);
        // The int cast truncates toward zero, so a click in the 3 px left margin still lands in
        // column 0. The 2 px gaps between icons count as part of a cell.
        int col = (int) ((mouseX - gx - 3) / 18d);
        int row = (int) ((mouseY - gy - 2 + boardPickerScroll) / 18d);
        int index = (col >= 0 && col < cols && row >= 0) ? row * cols + col : -1;
        // A right click anywhere in the grid clears the held stack, even off an item.
        if (button == 1) {
            heldStack = ItemStack.f_41583_;
            return true;
        }
        if (index >= 0 && index < boardPickerResults.size()) {
            ItemStack picked = boardPickerResults.get(index);
            // The same modifier steps are used for scrolling the held stack. Counts are capped at
            // 9999.
            int step = net.minecraft.client.gui.screens.Screen.m_96638_() ? 64 // shift: 64
                    : net.minecraft.client.gui.screens.Screen.m_96637_() ? 10 : 1; // ctrl: 10 / plain: 1
            if (!heldStack.m_41619_() && net.minecraft.world.item.ItemStack.m_150942_(heldStack, picked)) {
                heldStack.m_41764_(Math.min(9999, heldStack.m_41613_() + step));
            } else {
                heldStack = picked.m_41777_();
                heldStack.m_41764_(Math.min(9999, step));
            }
        }
        return true;
    }

    /** Scrolling the mouse wheel over the cursor-stuck stack changes its count. */
    private boolean scrollHeldStack(double delta) {
        if (heldStack.m_41619_()) return false;
        int step = net.minecraft.client.gui.screens.Screen.m_96638_() ? 64
                : net.minecraft.client.gui.screens.Screen.m_96637_() ? 10 : 1;
        int dir = delta > 0 ? 1 : -1;
        // Scrolling never goes below 1, so the wheel can't empty the held stack. It is cleared
        // only by a right click in the picker.
        heldStack.m_41764_(Math.max(1, Math.min(9999, heldStack.m_41613_() + dir * step)));
        return true;
    }

    /** Space for the board preview, absolute screen space, right of the editor column. */
    private int[] boardPreviewArea() {
        int left = boardPreviewLeft();
        int right = panelLeft + panelWidth - 8;
        int top = bodyTop + 30;
        int bottom = panelTop + panelHeight - 34;
        return new int[]{left, top, right - left, bottom - top};
    }

    /** Vertically centered 272×216 preview bounds, or null when they won't fit. */
    private int[] boardPreviewBounds() {
        int[] area = boardPreviewArea();
        if (area[2] < 272 || area[3] < 216) return null;
        // Left-aligned and centered vertically. For example, an area 256 px tall puts the preview
        // 20 px below its top.
        return new int[]{area[0], area[1] + (area[3] - 216) / 2,
                272, 216};
    }
}

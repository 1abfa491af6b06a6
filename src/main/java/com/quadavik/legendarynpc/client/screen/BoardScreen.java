/*
 * Renders a merchant trade board from an OpenBoardPacket and turns clicks, wheel, drag and key
 * input on it into scrolling and BuyTradePacket messages to the server. The constructor and
 * updateContent copy packet fields into this screen through applyContent, and each render frame
 * reads them. The trade grid is a 5-column layout scrolled by whole rows through scrollRow, while
 * renderScroll eases toward scrollRow each frame, and hit tests, highlights and drawing all derive
 * card positions from renderScroll. Animated state (pressed card, denied blink, XP floaters) is
 * set by input or update calls and consumed or expired during rendering.
 */
package com.quadavik.legendarynpc.client.screen;

import com.quadavik.legendarynpc.client.PortraitCache;
import com.quadavik.legendarynpc.network.OpenBoardPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Trades display: title + optional description, NPC portrait, level number,
 * level stars (up to 12, the first `level` filled) + a horizontal XP progress bar,
 * plus a 5-column grid of trade unit rectangles with cost/result icons and a
 * per-trade stock bar that shrinks as the trade is depleted.
 */
public class BoardScreen extends Screen {

    /**
     * Single 512x512 atlas that holds the panel, frame, bars, stars, trade cards, stock bars and
     * scrollbar pieces; every TEX_W/TEX_H pair below refers to it.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("legendarynpc", "textures/gui/trading.png");
    private static final int TEX_W = 512, TEX_H = 512;
    /**
     * Panel width; with GUI_H (216) it sets the centring done in m_7856_ and the x span of the
     * reset label.
     */
    private static final int GUI_W = 272;

    // Fixed frame top (local). y=72..153 stays the same for every level.
    private static final int NAME_BOX_X = 35, NAME_BOX_W = 66, NAME_CENTER_X = NAME_BOX_X + NAME_BOX_W / 2; // 68
    /**
     * Baseline y of the title, which is centred on NAME_CENTER_X (35 + 66/2 = 68).
     */
    private static final int NAME_Y = 55;
    private static final int NAME_COLOR = 0x2A2A2A;
    /**
     * Frame region taken from atlas (0,228), 59x81, placed at panel-local (39,72).
     */
    private static final int FRAME_U = 0, FRAME_V = 228, FRAME_W = 59, FRAME_H = 81, FRAME_X = 39, FRAME_Y = 72;
    /**
     * Portrait sits 3 px inside the frame at (42,75) and is drawn from its own 50x50 texture, not
     * from the atlas.
     */
    private static final int PORTRAIT_X = FRAME_X + 3, PORTRAIT_Y = FRAME_Y + 3, PORTRAIT_W = 50, PORTRAIT_H = 50; // 42,75
    /**
     * Message column: 56 px wide starting at x 39, at most 4 lines, block vertically centred
     * around y 164.
     */
    private static final int MSG_X = 39, MSG_Y = 164, MSG_W = 56, MSG_MAX_LINES = 4;
    private static final int MSG_COLOR = 0x826A4C;           // low-contrast body text
    private static final int MSG_SPACE = 3;                  // word gap width
    /**
     * XP bar is 131x6 at (109,64); the empty strip is atlas v 222 and the filled strip v 216, both
     * from u 0.
     */
    private static final int BAR_X = 109, BAR_Y = 64, BAR_W = 131, BAR_H = 6;
    private static final int BAR_V_FULL = 216, BAR_V_EMPTY = 222;
    private static final int GUI_H = 216;
    // Merchant level number: shadowed, centered on (LVL_CENTER_X, LVL_CENTER_Y).
    private static final int LVL_BOX_X = 83, LVL_BOX_W = 9;
    /**
     * Level number is centred on this point by subtracting half its text width and half the font
     * line height.
     */
    private static final int LVL_CENTER_X = 89;
    private static final int LVL_CENTER_Y = 138;
    private static final int LVL_COLOR = 0xFFFFFF;
    /**
     * Colour used instead of white when maxedOut is true.
     */
    private static final int LVL_COLOR_MAX = 0xFFD24A;                  // max level

    // Trade unit slot grid (5 columns x N rows). 22px-wide cards at a 26px pitch.
    private static final int TRADE_U = 103, TRADE_LOCKED_U = 59, TRADE_LOCKED_PREVIEW_U = 213, TRADE_EMPTY_U = 125, TRADE_ADD_U = 235;
    /**
     * Only referenced as size documentation; icon hit tests below use a fixed 16x16 box instead.
     */
    private static final int COST_HITBOX_W = 22, COST_HITBOX_H = 23;
    private static final int RESULT_HITBOX_DY = 33;
    private static final int TRADE_HOVER_U = 147, TRADE_DENIED_U = 169, TRADE_ACCEPT_U = 191, TRADE_ACCEPT_V = 228;
    /**
     * A denied blink lasts 500 ms and toggles every 125 ms, so the blink texture shows during
     * 0–124 ms and 250–374 ms.
     */
    private static final long BLINK_DURATION = 500, BLINK_PERIOD = 125;
    private static final int STOCK_U = 59, STOCK_W = 22, STOCK_H = 4;
    /**
     * Stock bar strips: full fill at v 293, empty background at v 297 for normal trades and v 301
     * for locked ones.
     */
    private static final int STOCK_FULL_V = 293, STOCK_EMPTY_NORMAL_V = 297, STOCK_EMPTY_LOCKED_V = 301;
    /**
     * Cards are 56 tall, so the 4 px stock bar starts one pixel below the card at sy + 57.
     */
    private static final int STOCK_BAR_DY = 57; // bar sits just under the 56-tall content card
    private static final int STAR_FULL_U = 59, STAR_EMPTY_U = 68, STAR_V = 284, STAR_W = 10, STAR_H = 9;
    /**
     * Stars start at (109,53) and step 10 px right; at most 12 are drawn.
     */
    private static final int STAR_X = 109, STAR_Y = 53, STAR_DX = 10, STAR_MAX = 12;
    private static final int XPGAIN_X = 238, XPGAIN_Y = 64, XPGAIN_COLOR = 0x73BA46;
    /**
     * Each "+N" floater lives 1.5 s and rises up to 20 px over that time.
     */
    private static final long XPGAIN_DURATION = 1500L;
    private static final int XPGAIN_RISE = 20;
    /**
     * All card variants share row v 228 and size 22x56; the *_U constants above pick the column
     * for normal, hover, locked, locked-preview, empty, add, denied and accepted states.
     */
    private static final int TRADE_V = 228, TRADE_W = 22, TRADE_H = 56, COLS = 5;
    // Vertical scroll (mouse wheel or thumb drag). The viewport shows 2 rows;
    // scrollRow moves by whole rows (0..maxScroll rows).
    private static final int SCROLL_TRACK_U = 272, SCROLL_TRACK_V = 0, SCROLL_TRACK_W = 28, SCROLL_TRACK_H = 175;
    /**
     * Track is 28x175 copied from atlas (272,0) and placed at panel-local (245,41).
     */
    private static final int SCROLL_TRACK_X = 245, SCROLL_TRACK_Y = 41;
    private static final int SCROLL_THUMB_U = 300, SCROLL_THUMB_V = 0, SCROLL_THUMB_W = 12, SCROLL_THUMB_H = 15;
    private static final int SCROLL_THUMB_X = 250;
    /**
     * Thumb top y runs from 52 at row 0 to 189 at maxScroll, a 137 px travel.
     */
    private static final int SCROLL_THUMB_TOP = 52, SCROLL_THUMB_BOTTOM = 189;
    /**
     * Panel-local top-left of the 10 visible card positions: columns 26 px apart, rows 63 px apart
     * (140 - 77). Row pitch everywhere is derived as SLOTS[5][1] - SLOTS[0][1].
     */
    private static final int[][] SLOTS = {
        {111, 77}, {137, 77}, {163, 77}, {189, 77}, {215, 77},
        {111, 140}, {137, 140}, {163, 140}, {189, 140}, {215, 140}
    };
    /**
     * Cost icon origin for each slot, 3 px right and 3 px below the card corner; only the per-slot
     * difference to SLOTS is used when positions are scrolled.
     */
    private static final int[][] COST_POS = {
        {114, 80}, {140, 80}, {166, 80}, {192, 80}, {218, 80},
        {114, 143}, {140, 143}, {166, 143}, {192, 143}, {218, 143}
    };
    /**
     * Result icon origin, 3 px right and 36 px below the card corner (113 - 77).
     */
    private static final int[][] RESULT_POS = {
        {114, 113}, {140, 113}, {166, 113}, {192, 113}, {218, 113},
        {114, 176}, {140, 176}, {166, 176}, {192, 176}, {218, 176}
    };

    /**
     * Key passed to PortraitCache.get to fetch the portrait texture each frame.
     */
    private String definitionId;
    /**
     * Selects the optional title band in render; null from the packet becomes "red", which draws
     * no band.
     */
    private String color = "red";
    private String title;
    private String message;
    /**
     * Negative hides the reset label; otherwise it is converted to hours and minutes in render.
     */
    private int daysUntilReset = -1;
    private boolean leveled;
    private int merchantLevel;
    /**
     * Clamped to 0..1 before it sizes the XP bar fill.
     */
    private float xpProgress;
    private boolean maxedOut;
    private int maxLevel;
    private int xpCurrent;
    private int xpNeeded;

    // XP-gain animation: "+N" green floats rising over the XP bar, one per
    // discrete increase, all simultaneous, fading over XPGAIN_DURATION.
    private static final class XpFloat { final int amount; final long start; XpFloat(int amount, long start) { this.amount = amount; this.start = start; } }
    /**
     * Floaters appended by updateContent and removed in render once older than XPGAIN_DURATION.
     */
    private final List<XpFloat> xpFloats = new ArrayList<>();

    /**
     * The packet's list reference, replaced on every update; index in this list is the trade index
     * sent in BuyTradePacket.
     */
    private List<OpenBoardPacket.TradeView> trades;
    /**
     * Screen-space panel origin; baseTopPos is the centred y and topPos adds the opening slide
     * offset each frame.
     */
    private int leftPos, topPos, baseTopPos;
    private long openTime;
    /**
     * Trade index currently blinking, or -1; render resets it to -1 once the blink has run out.
     */
    private int blinkSlot = -1;
    private long blinkStart = 0;
    /**
     * Texture column and row shown during the blink "on" phases; blinkDenied sets them to the
     * denied card.
     */
    private int blinkU = TRADE_DENIED_U, blinkV = TRADE_V;
    /**
     * Preview mode skips the opening slide, shows locked trades' icons with the preview-locked
     * card, adds an "add new trade" card after the last trade and counts it for scrolling.
     */
    private boolean previewMode = false;

    public void setPreviewMode(boolean preview) { this.previewMode = preview; }

    /**
     * Returns the target row, not the animated renderScroll.
     */
    public int getScrollRow() { return scrollRow; }
    public int getMaxScrollRow() { return maxScroll(); }
    /**
     * Clamps the row to 0..maxScroll() and snaps renderScroll to it, so an external jump is not
     * animated.
     */
    public void setScrollRow(int row) {
        scrollRow = Math.max(0, Math.min(maxScroll(), row));
        renderScroll = scrollRow;
    }

    /** Index of the trade card under the mouse, or -1 if none. */
    public int tradeAt(double mouseX, double mouseY) {
        // Index is the fifth element of the rect from tradeRectAt, or -1 when no card is hit.
        int[] rect = tradeRectAt(mouseX, mouseY);
        return rect == null ? -1 : rect[4];
    }

    /** Screen rect {x, y, w, h, tradeIndex} of the trade card (22x56 slot) at (mouseX,mouseY), or null. */
    public int[] tradeRectAt(double mouseX, double mouseY) {
        // Search covers three rows starting at floor(renderScroll), matching what render draws, so
        // a card sliding in during the scroll animation is still hit. With renderScroll 0.5, row 1
        // sits at local y 77 + round(0.5 * 63) = 109. Clicks above or below the clipped grid band
        // (local y 77 to 201) are rejected first.
        if (trades == null) return null;
        int rowH = SLOTS[5][1] - SLOTS[0][1];
        int gridTop = topPos + SLOTS[0][1];
        int gridBot = topPos + SLOTS[5][1] + STOCK_BAR_DY + STOCK_H;
        if (mouseY < gridTop || mouseY >= gridBot) return null;
        int row0 = (int) Math.floor(renderScroll);
        for (int i = 0; i < COLS * 3; i++) { // include partially-visible rows during animation
            int absRow = row0 + i / COLS, col = i % COLS;
            int absIdx = absRow * COLS + col;
            // Skips indices past the last trade, so empty cards never produce a rect.
            if (absIdx < 0 || absIdx >= trades.size()) continue;
            int localX = SLOTS[col][0];
            int localY = SLOTS[0][1] + Math.round((absRow - renderScroll) * rowH);
            int sx = leftPos + localX, sy = topPos + localY;
            if (mouseX >= sx && mouseX < sx + TRADE_W && mouseY >= sy && mouseY < sy + TRADE_H)
                return new int[]{sx, sy, TRADE_W, TRADE_H, absIdx};
        }
        return null;
    }

    // "Add new trade" card at first empty grid slot (preview only).
    public boolean addButtonAt(double mouseX, double mouseY) {
        // Same row walk as tradeRectAt, but looks only for index trades.size(), the position of
        // the add card in preview; with 7 trades that is row 1, column 2.
        if (!previewMode || trades == null) return false;
        int rowH = SLOTS[5][1] - SLOTS[0][1];
        int gridTop = topPos + SLOTS[0][1];
        int gridBot = topPos + SLOTS[5][1] + STOCK_BAR_DY + STOCK_H;
        if (mouseY < gridTop || mouseY >= gridBot) return false;
        int row0 = (int) Math.floor(renderScroll);
        int total = trades.size();
        for (int i = 0; i < COLS * 3; i++) {
            int absRow = row0 + i / COLS, col = i % COLS;
            int absIdx = absRow * COLS + col;
            if (absIdx != total) continue; // the add button is the card right after the last trade
            int sx = leftPos + SLOTS[col][0], sy = topPos + SLOTS[0][1] + Math.round((absRow - renderScroll) * rowH);
            return mouseX >= sx && mouseX < sx + TRADE_W && mouseY >= sy && mouseY < sy + TRADE_H;
        }
        return false;
    }

    /**
     * Hit test for the 16x16 item icons inside a card; returns {tradeIndex, 0} over the cost icon,
     * {tradeIndex, 1} over the result icon, or null.
     */
    public int[] slotAt(double mouseX, double mouseY) {
        if (trades == null) return null;
        int rowH = SLOTS[5][1] - SLOTS[0][1];
        int gridTop = topPos + SLOTS[0][1];
        int gridBot = topPos + SLOTS[5][1] + STOCK_BAR_DY + STOCK_H;
        if (mouseY < gridTop || mouseY >= gridBot) return null;
        int row0 = (int) Math.floor(renderScroll);
        for (int i = 0; i < COLS * 3; i++) { // include partially-visible rows during animation
            int absRow = row0 + i / COLS, col = i % COLS;
            int absIdx = absRow * COLS + col;
            if (absIdx < 0 || absIdx >= trades.size()) continue;
            int localX = SLOTS[col][0];
            int localY = SLOTS[0][1] + Math.round((absRow - renderScroll) * rowH);
            int sx = leftPos + localX, sy = topPos + localY;
            // Cost and result offsets come from the slot tables minus the card corner, so they
            // follow the card's animated y.
            int cx = sx + (COST_POS[col][0] - SLOTS[col][0]);
            int cy = sy + (COST_POS[0][1] - SLOTS[0][1]);
            if (mouseX >= cx && mouseX < cx + 16 && mouseY >= cy && mouseY < cy + 16)
                return new int[]{absIdx, 0};
            int rx = sx + (RESULT_POS[col][0] - SLOTS[col][0]);
            int ry = sy + (RESULT_POS[0][1] - SLOTS[0][1]);
            if (mouseX >= rx && mouseX < rx + 16 && mouseY >= ry && mouseY < ry + 16)
                return new int[]{absIdx, 1};
        }
        return null;
    }

    /**
     * Finds the card for slot[0] among the three rendered rows and fills an 18x18 translucent gold
     * square one pixel around the chosen icon; slot[1] 0 means cost, anything else result. Does
     * nothing if the card is not in those rows.
     */
    public void highlightSlot(GuiGraphics g, int[] slot) {
        if (slot == null || trades == null) return;
        int rowH = SLOTS[5][1] - SLOTS[0][1];
        int row0 = (int) Math.floor(renderScroll);
        for (int i = 0; i < COLS * 3; i++) {
            int absRow = row0 + i / COLS, col = i % COLS;
            int absIdx = absRow * COLS + col;
            if (absIdx != slot[0]) continue;
            int localX = SLOTS[col][0];
            int localY = SLOTS[0][1] + Math.round((absRow - renderScroll) * rowH);
            int sx = leftPos + localX, sy = topPos + localY;
            int[][] pos = (slot[1] == 0) ? COST_POS : RESULT_POS;
            int px = sx + (pos[col][0] - SLOTS[col][0]);
            int py = sy + (pos[0][1] - SLOTS[0][1]);
            g.m_280509_(px - 1, py - 1, px + 17, py + 17, 0x80FFD24A);
            return;
        }
    }

    private int pressedSlot = -1;
    // A "row" = 5 trade slots. window = 2 rows.
    // scrollRow = top row index (0..maxScroll).
    private int scrollRow = 0;
    private float renderScroll = 0;
    private long lastScrollFrame = 0;
    private boolean draggingThumb = false;

    /**
     * Row count includes the preview add card. Example: 12 trades, preview off, gives ceil(12/5) =
     * 3 rows and a max of 1; 10 trades with preview gives 11 cards, 3 rows, max 1.
     */
    private int maxScroll() {
        int total = trades == null ? 0 : trades.size();
        if (previewMode) total++; // the "add new trade" card, drawn after the real trades
        int rows = (int) Math.ceil(total / (double) COLS);
        return Math.max(0, rows - 2);
    }

    /**
     * Maps the animated renderScroll onto the 137 px thumb travel. With maxScroll 1 and
     * renderScroll 0.5 the thumb is at 52 + round(68.5) = 121.
     */
    private int thumbY() {
        int maxS = maxScroll();
        if (maxS == 0) return SCROLL_THUMB_TOP;
        return SCROLL_THUMB_TOP + Math.round(
            (SCROLL_THUMB_BOTTOM - SCROLL_THUMB_TOP) * renderScroll / maxS);
    }

    /**
     * Moves renderScroll toward scrollRow by a frame-time fraction: at dt 0.016 s it closes 0.016
     * * 14 = 22.4% of the gap. dt is capped at 0.1 s, so a stalled frame closes at most the whole
     * gap and never overshoots. Gaps under 0.005 snap exactly, letting floor(renderScroll) settle
     * on whole rows.
     */
    private void tickScrollAnimation() {
        long now = Util.m_137550_();
        // A zero lastScrollFrame marks the first frame, which assumes 16 ms instead of measuring
        // from time 0.
        float dt = lastScrollFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastScrollFrame) / 1000f);
        lastScrollFrame = now;
        float diff = scrollRow - renderScroll;
        if (Math.abs(diff) < 0.005f) { renderScroll = scrollRow; return; }
        float speed = 14.0f; // exponential ease (snappy but smooth)
        renderScroll += diff * Math.min(1f, dt * speed);
    }

    public BoardScreen(OpenBoardPacket packet) {
        super(Component.m_237113_("Trades"));
        applyContent(packet);
    }

    /** Live-updates this screen from a fresh server packet. */
    public void updateContent(OpenBoardPacket packet) {
        applyContent(packet);
        // Each update with xpGained > 0 adds its own floater, so several gains in quick succession
        // animate at once.
        if (packet.xpGained > 0) xpFloats.add(new XpFloat(packet.xpGained, Util.m_137550_()));
    }

    /** Plays the denied blink on a slot. */
    public void blinkDenied(int index) {
        // The render loop reads blinkStart to decide which 125 ms phase the card is in.
        this.blinkSlot = index;
        this.blinkStart = Util.m_137550_();
        this.blinkU = TRADE_DENIED_U;
        this.blinkV = TRADE_V;
    }

    /**
     * Overwrites every displayed field, so a later packet fully replaces the previous board state;
     * scroll position and animations are kept.
     */
    private void applyContent(OpenBoardPacket packet) {
        this.definitionId = packet.definitionId;
        this.color = packet.color != null ? packet.color : "red";
        this.title = packet.title;
        this.message = packet.message;
        this.daysUntilReset = packet.daysUntilReset;
        this.leveled = packet.leveled;
        this.merchantLevel = packet.merchantLevel;
        this.xpProgress = packet.xpProgress;
        this.maxedOut = packet.maxedOut;
        this.maxLevel = packet.maxLevel;
        this.xpCurrent = packet.xpCurrent;
        this.xpNeeded = packet.xpNeeded;
        this.trades = packet.trades;
    }

    @Override
    protected void m_7856_() {
        // Centres the panel in the screen size fields f_96543_ and f_96544_; e.g. a width of 480
        // gives leftPos (480 - 272) / 2 = 104.
        this.leftPos = (f_96543_ - GUI_W) / 2;
        this.baseTopPos = (f_96544_ - GUI_H) / 2;
        this.topPos = baseTopPos;
        // Start of the slide-in measured by render.
        this.openTime = System.currentTimeMillis();
    }

    /** easeOutQuad: fast start, gentle landing. */
    private static float ease(float t) { return 1f - (1f - t) * (1f - t); }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Slide progress over 180 ms with ease-out; preview always uses the final position. At 90
        // ms, t = 0.5 eases to 0.75, giving a y offset of (int)(0.25 * 14) = 3 px.
        float t = previewMode ? 1f : ease(Mth.m_14036_((System.currentTimeMillis() - openTime) / 180f, 0f, 1f));
        this.topPos = baseTopPos + (int)((1f - t) * 14f);

        // Background panel (272x216) at the eased y — only y rises 14→0px; then a
        // color band over the top for non-red boards.
        g.m_280163_(TEXTURE, leftPos, topPos, 0, 0, GUI_W, GUI_H, TEX_W, TEX_H);
        // Band selection: blue, yellow and green (any case) pick rows 309, 373 and 437 of the
        // atlas from u 50; any other colour, red included, leaves the base panel unchanged.
        int titleV = -1;
        if ("blue".equalsIgnoreCase(color)) titleV = 309;
        else if ("yellow".equalsIgnoreCase(color)) titleV = 373;
        else if ("green".equalsIgnoreCase(color)) titleV = 437;
        if (titleV >= 0) g.m_280163_(TEXTURE, leftPos, topPos, 50, titleV, GUI_W, 64, TEX_W, TEX_H);
        // Portrait frame (59x81 PNG).
        g.m_280163_(TEXTURE, leftPos + FRAME_X, topPos + FRAME_Y, FRAME_U, FRAME_V, FRAME_W, FRAME_H, TEX_W, TEX_H);

        ResourceLocation portrait = PortraitCache.get(definitionId);
        // Blend so the portrait's transparency is respected.
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // The portrait texture is treated as exactly 50x50 so the whole image maps onto the 50x50
        // box.
        g.m_280163_(portrait, leftPos + PORTRAIT_X, topPos + PORTRAIT_Y, 0, 0, PORTRAIT_W, PORTRAIT_H, PORTRAIT_W, PORTRAIT_H);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        g.m_280163_(TEXTURE, leftPos + BAR_X, topPos + BAR_Y, 0, BAR_V_EMPTY, BAR_W, BAR_H, TEX_W, TEX_H);
        // Example: xpProgress 0.5 fills round(131 * 0.5) = round(65.5) = 66 px; a zero fill skips
        // the second blit.
        int filled = Math.round(BAR_W * Math.max(0f, Math.min(1f, xpProgress)));
        if (filled > 0) g.m_280163_(TEXTURE, leftPos + BAR_X, topPos + BAR_Y, 0, BAR_V_FULL, filled, BAR_H, TEX_W, TEX_H);

        // Merchant level number under the portrait, shadowed; gold at max level.
        String lvlText = Integer.toString(merchantLevel);
        int lw = f_96547_.m_92895_(lvlText);
        g.m_280056_(f_96547_, lvlText, leftPos + LVL_CENTER_X - lw / 2, topPos + LVL_CENTER_Y - f_96547_.f_92710_ / 2, maxedOut ? LVL_COLOR_MAX : LVL_COLOR, true);

        // Level stars: first `merchantLevel` filled, rest empty, capped at 12.
        int starCount = Math.min(maxLevel, STAR_MAX);
        for (int s = 0; s < starCount; s++) {
            int u = s < merchantLevel ? STAR_FULL_U : STAR_EMPTY_U;
            g.m_280163_(TEXTURE, leftPos + STAR_X + s * STAR_DX, topPos + STAR_Y, u, STAR_V, STAR_W, STAR_H, TEX_W, TEX_H);
        }

        int tradeCount = trades == null ? 0 : trades.size();
        // Must run before any card position is computed so this frame's drawing and later hit
        // tests share the same renderScroll.
        tickScrollAnimation();
        int rowH = SLOTS[5][1] - SLOTS[0][1]; // 63
        // Scissor: trade row clipped to 2 rows so scrolling rows pop in/out of view.
        int gridTop = topPos + SLOTS[0][1];
        int gridBot = topPos + SLOTS[5][1] + STOCK_BAR_DY + STOCK_H;
        int gridLeft = leftPos + SLOTS[0][0];
        int gridRight = leftPos + SLOTS[4][0] + TRADE_W;
        g.m_280588_(gridLeft, gridTop, gridRight, gridBot);
        int row0f = (int) Math.floor(renderScroll);
        // Three rows from floor(renderScroll) cover the two visible rows plus the one scrolling
        // in; the scissor hides the overflow.
        for (int i = 0; i < COLS * 3; i++) { // overdraw 3 rows for the rolling animation
            int absRow = row0f + i / COLS;
            int col = i % COLS;
            int absIdx = absRow * COLS + col;
            if (absIdx < 0) continue;
            int localX = SLOTS[col][0];
            int localY = SLOTS[0][1] + Math.round((absRow - renderScroll) * rowH);
            int slotV;
            int sx = leftPos + localX, sy = topPos + localY;
            // Card state order: locked, then hover or normal for real trades, the add card right
            // after the last trade in preview, and empty otherwise. The pressed and blink
            // overrides below take precedence, with the blink applied last.
            if (absIdx < tradeCount) {
                OpenBoardPacket.TradeView preview = trades.get(absIdx);
                if (preview.locked)
                    slotV = previewMode ? TRADE_LOCKED_PREVIEW_U : TRADE_LOCKED_U;
                else {
                    boolean hover = mouseX >= sx && mouseX < sx + TRADE_W && mouseY >= sy && mouseY < sy + TRADE_H;
                    slotV = hover ? TRADE_HOVER_U : TRADE_U;
                }
            } else if (previewMode && absIdx == tradeCount) {
                slotV = TRADE_ADD_U;
            } else
                slotV = TRADE_EMPTY_U;
            int sv = TRADE_V;
            // The pressed card uses its own texture row, TRADE_ACCEPT_V, and keeps it until the
            // left button is released.
            if (absIdx == pressedSlot) { slotV = TRADE_ACCEPT_U; sv = TRADE_ACCEPT_V; }
            if (absIdx == blinkSlot) {
                long elapsed = Util.m_137550_() - blinkStart;
                // Outside its 500 ms window the blink clears blinkSlot, so blinkDenied must be
                // called again to replay it.
                if (elapsed < BLINK_DURATION) {
                    if ((elapsed / BLINK_PERIOD) % 2 == 0) { slotV = blinkU; sv = blinkV; }
                } else blinkSlot = -1;
            }
            g.m_280163_(TEXTURE, sx, sy, slotV, sv, TRADE_W, TRADE_H, TEX_W, TEX_H);
            if (absIdx < tradeCount) {
                OpenBoardPacket.TradeView trade = trades.get(absIdx);
                // Locked trades hide their icons on the live board but show them in preview.
                if (!trade.locked || previewMode) {
                    // Only the first cost stack is drawn on the card; the full cost list appears
                    // in the hover tooltip.
                    if (trade.cost != null && !trade.cost.isEmpty()) {
                        var cost = trade.cost.get(0);
                        int costX = sx + (COST_POS[col][0] - SLOTS[col][0]);
                        int costY = sy + (COST_POS[0][1] - SLOTS[0][1]);
                        g.m_280480_(cost, costX, costY);
                        renderCount(g, cost, costX, costY);
                    }
                    var result = trade.result;
                    int resX = sx + (RESULT_POS[col][0] - SLOTS[col][0]);
                    int resY = sy + (RESULT_POS[0][1] - SLOTS[0][1]);
                    g.m_280480_(result, resX, resY);
                    renderCount(g, result, resX, resY);
                }
                int barY = sy + STOCK_BAR_DY;
                // The stock bar is drawn for every trade, with the locked empty strip for locked
                // trades.
                int barV = trade.locked ? STOCK_EMPTY_LOCKED_V : STOCK_EMPTY_NORMAL_V;
                g.m_280163_(TEXTURE, sx, barY, STOCK_U, barV, STOCK_W, STOCK_H, TEX_W, TEX_H);
                // Ceil means any positive stock shows at least one pixel: stock 0.01 gives
                // ceil(0.22) = 1 px.
                int fillW = (int) Math.ceil(STOCK_W * Math.max(0f, Math.min(1f, trade.stock)));
                if (fillW > 0) g.m_280163_(TEXTURE, sx, barY, STOCK_U, STOCK_FULL_V, fillW, STOCK_H, TEX_W, TEX_H);
            }
        }
        g.m_280618_(); // end grid scissor

        // Scrollbar: only drawn when there are more than 2 rows of trades.
        if (tradeCount > SLOTS.length) {
            // Track and thumb use the animated thumbY, so the thumb glides with the grid.
            g.m_280163_(TEXTURE, leftPos + SCROLL_TRACK_X, topPos + SCROLL_TRACK_Y, SCROLL_TRACK_U, SCROLL_TRACK_V, SCROLL_TRACK_W, SCROLL_TRACK_H, TEX_W, TEX_H);
            g.m_280163_(TEXTURE, leftPos + SCROLL_THUMB_X, topPos + thumbY(), SCROLL_THUMB_U, SCROLL_THUMB_V, SCROLL_THUMB_W, SCROLL_THUMB_H, TEX_W, TEX_H);
        }

        // Title centered in the band above the portrait, dark text.
        Font f = f_96547_;
        String name = title == null ? "" : title;
        int tw = f.m_92895_(name);
        g.m_280056_(f, name, leftPos + NAME_CENTER_X - tw / 2, topPos + NAME_Y, NAME_COLOR, false);

        // Splitting on '\n' with limit -1 keeps empty paragraphs as blank lines; empty words from
        // repeated spaces are dropped. A word wider than 56 px on its own still goes on a line by
        // itself.
        if (message != null && !message.isEmpty()) {
            // Word-wrap on '\n' and on spaces, fitting a MSG_W-wide column. Done
            // manually (not font.split) so every wrapped line can be centered.
            List<List<String>> lines = new ArrayList<>();
            for (String para : message.split("\n", -1)) {
                List<String> cur = new ArrayList<>();
                int w = 0;
                for (String word : para.split(" ")) {
                    if (word.isEmpty()) continue;
                    int ww = f.m_92895_(word);
                    int gap = cur.isEmpty() ? 0 : MSG_SPACE;
                    // Breaking only when the line already holds a word means a line is never left
                    // empty by the width check.
                    if (!cur.isEmpty() && w + gap + ww > MSG_W) { lines.add(cur); cur = new ArrayList<>(); w = 0; gap = 0; }
                    cur.add(word); w += gap + ww;
                }
                lines.add(cur);
            }
            int shown = Math.min(lines.size(), MSG_MAX_LINES);
            // Shifts the block down by half a line for each unused line; 2 lines out of 4 start
            // one full line lower.
            int my = topPos + MSG_Y + (MSG_MAX_LINES - shown) * f.f_92710_ / 2; // vertically center the block
            int drawn = 0;
            for (List<String> line : lines) {
                if (drawn >= MSG_MAX_LINES) break;
                int lineWidth = 0;
                // Width is recomputed with the same 3 px gaps used when wrapping, so centring
                // matches the wrap.
                for (int i = 0; i < line.size(); i++) { lineWidth += f.m_92895_(line.get(i)); if (i > 0) lineWidth += MSG_SPACE; }
                int mx = leftPos + MSG_X + (MSG_W - lineWidth) / 2;
                for (String word : line) {
                    g.m_280056_(f, word, mx, my, MSG_COLOR, false);
                    mx += f.m_92895_(word) + MSG_SPACE;
                }
                my += f.f_92710_;
                drawn++;
            }
        }

        if (daysUntilReset >= 0) {
            // The value is divided by 20 and then by 60 to get minutes; e.g. 72000 gives 60
            // minutes, shown as "Shop resets in 1h 0m". Under 60 minutes the hour part is omitted.
            int totalMin = (daysUntilReset / 20) / 60;
            int h = totalMin / 60, m = totalMin % 60;
            String rlabel = "Shop resets in " + (h > 0 ? (h + "h ") : "") + m + "m";
            int rw = f.m_92895_(rlabel);
            int rx = leftPos + (GUI_W - rw) / 2;
            // Label sits 4 px below the panel bottom on a translucent black box padded 4 px
            // sideways.
            int ry = topPos + GUI_H + 4;
            g.m_280509_(rx - 4, ry - 3, rx + rw + 4, ry + f.f_92710_ + 1, 0x80000000);
            g.m_280056_(f, rlabel, rx, ry, 0xFFFFFFFF, true);
        }

        // Floaters and tooltips are drawn after the superclass render so they end up over anything
        // it draws.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // XP-gain floaters: "+N" rising over the XP bar, fading out, all simultaneous.
        if (!xpFloats.isEmpty()) {
            long now = Util.m_137550_();
            java.util.Iterator<XpFloat> it = xpFloats.iterator();
            while (it.hasNext()) {
                XpFloat xf = it.next();
                long age = now - xf.start;
                if (age >= XPGAIN_DURATION) { it.remove(); continue; }
                float p = age / (float) XPGAIN_DURATION;
                // Cubic ease-out for the rise: at p 0.5, rise = 0.875 * 20 = 17.5, rounded to 18
                // px above the bar.
                float ease = 1f - (float) Math.pow(1f - p, 3);
                float rise = ease * XPGAIN_RISE;
                float fadeP = 0.4f; // hold full alpha until 40%, then fade to 0 at 100%
                // Fade example: p 0.7 gives (1 - 0.3 / 0.6) * 255 = 127; floaters with alpha 6 or
                // less are skipped rather than drawn nearly invisible.
                int alpha = p < fadeP ? 255 : (int)((1f - (p - fadeP) / (1f - fadeP)) * 255f);
                if (alpha <= 6) continue;
                int color = (alpha << 24) | (XPGAIN_COLOR & 0x00FFFFFF);
                g.m_280056_(f_96547_, "+" + xf.amount, leftPos + XPGAIN_X, topPos + XPGAIN_Y - Math.round(rise), color, true);
            }
        }

        // XP bar tooltip: current/needed XP, or max-level message.
        if (mouseX >= leftPos + BAR_X && mouseX < leftPos + BAR_X + BAR_W && mouseY >= topPos + BAR_Y && mouseY < topPos + BAR_Y + BAR_H) {
            String txt = maxedOut ? "This shop is already fully upgraded" :
                (xpCurrent + "/" + xpNeeded + " XP");
            g.m_280557_(f_96547_, Component.m_237113_(txt), mouseX, mouseY);
        }
        // Merchant-level hint: hovering the area below the portrait.
        if (mouseX >= leftPos + PORTRAIT_X && mouseX < leftPos + PORTRAIT_X + 55 && mouseY >= topPos + 128 && mouseY < topPos + 128 + 22) {
            g.m_280557_(f_96547_, Component.m_237113_("The shop level unlocks new trades"), mouseX, mouseY);
        }

        // Add-new-trade button (preview only): tooltip.
        if (addButtonAt(mouseX, mouseY)) {
            g.m_280557_(f_96547_, Component.m_237113_("Add new trade"), mouseX, mouseY);
            return;
        }
        // Per-trade tooltips: stock bar below the slot, slot hitbox for locked,
        // and per-icon hitboxes for cost/result on unlocked slots.
        int scrollRow = this.scrollRow;
        int scrollBase = scrollRow * COLS;
        // Up to 10 trades from scrollBase onward; when fewer remain, only those are checked.
        int visibleCount = trades == null ? 0 : Math.min(trades.size() - scrollBase, SLOTS.length);
        for (int i = 0; i < visibleCount; i++) {
            OpenBoardPacket.TradeView trade = trades.get(scrollBase + i);
            int sx = leftPos + SLOTS[i][0], sy = topPos + SLOTS[i][1];
            int barY = sy + STOCK_BAR_DY;
            if (mouseX >= sx && mouseX < sx + STOCK_W && mouseY >= barY && mouseY < barY + STOCK_H) {
                // A stockMax of zero or less reads as unlimited; otherwise the count turns red
                // once stockLeft reaches zero.
                net.minecraft.network.chat.Component stockText = trade.stockMax <= 0
                    ? net.minecraft.network.chat.Component.m_237113_("Unlimited stock").m_130938_(s -> s.m_178520_(0xC6E556))
                    : net.minecraft.network.chat.Component.m_237113_(trade.stockLeft + "/" + trade.stockMax + " left")
                        .m_130938_(s -> s.m_178520_(trade.stockLeft <= 0 ? 0xFF7A6A : 0xC6E556));
                g.m_280557_(f_96547_, stockText, mouseX, mouseY);
                return;
            }
        }
        // Locked slots: single hitbox (cost/result icons aren't drawn anyway).
        for (int i = 0; i < visibleCount; i++) {
            OpenBoardPacket.TradeView trade = trades.get(scrollBase + i);
            int sx = leftPos + SLOTS[i][0], sy = topPos + SLOTS[i][1];
            // On the live board a locked card gets one tooltip over its whole area and nothing
            // else.
            if (trade.locked && !previewMode) {
                if (mouseX >= sx && mouseX < sx + TRADE_W && mouseY >= sy && mouseY < sy + TRADE_H) {
                    g.m_280557_(f_96547_, Component.m_237113_("Shop must be level " + trade.unlockLevel + " to unlock this trade"), mouseX, mouseY);
                    return;
                }
                continue;
            }
            // Inside an unlocked (or preview) card the cost icon is checked first, then the result
            // icon, then the summary of costs, result and XP.
            if (mouseX >= sx && mouseX < sx + TRADE_W && mouseY >= sy && mouseY < sy + TRADE_H) {
                int col = i % COLS;
                if (trade.cost != null && !trade.cost.isEmpty()) {
                    int costX = sx + (COST_POS[col][0] - SLOTS[col][0]);
                    int costY = sy + (COST_POS[0][1] - SLOTS[0][1]);
                    if (overIcon(mouseX, mouseY, costX, costY)) { g.m_280153_(f_96547_, trade.cost.get(0), mouseX, mouseY); return; }
                }
                int resX = sx + (RESULT_POS[col][0] - SLOTS[col][0]);
                int resY = sy + (RESULT_POS[0][1] - SLOTS[0][1]);
                if (overIcon(mouseX, mouseY, resX, resY)) { g.m_280153_(f_96547_, trade.result, mouseX, mouseY); return; }
                java.util.List<Component> tip = new java.util.ArrayList<>();
                if (trade.locked) tip.add(Component.m_237113_("Lvl " + trade.unlockLevel + " required").m_130938_(s -> s.m_178520_(0xFF7A6A)));
                if (trade.cost != null) for (var c : trade.cost) tip.add(Component.m_237113_("Cost : " + c.m_41613_() + "x ").m_7220_(c.m_41786_()));
                tip.add(Component.m_237113_("Buy : " + trade.result.m_41613_() + "x ").m_7220_(trade.result.m_41786_()));
                tip.add(Component.m_237113_("+" + trade.xp + " Shop XP points").m_130938_(s -> s.m_178520_(0xC6E556)));
                g.m_280666_(f_96547_, tip, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * The 16x16 icon box used by the tooltip checks.
     */
    private static boolean overIcon(double mx, double my, int x, int y) {
        return mx >= x && mx < x + 16 && my >= y && my < y + 16;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Thumb grabbing is offered only when there are more than 10 trades, the same condition
        // that shows the scrollbar.
        if (button == 0 && trades != null && trades.size() > SLOTS.length) {
            int tx = leftPos + SCROLL_THUMB_X;
            int ty = topPos + thumbY();
            if (mouseX >= tx && mouseX < tx + SCROLL_THUMB_W && mouseY >= ty && mouseY < ty + SCROLL_THUMB_H) {
                draggingThumb = true; return true;
            }
        }
        if (button == 0 && trades != null) {
            // Click mapping uses the fixed SLOTS positions from scrollRow, so it matches the card
            // layout once scrolling has settled.
            int scrollBase = scrollRow * COLS;
            int visibleCount = Math.min(trades.size() - scrollBase, SLOTS.length);
            for (int i = 0; i < visibleCount; i++) {
                OpenBoardPacket.TradeView trade = trades.get(scrollBase + i);
                if (trade.locked) continue;
                int sx = leftPos + SLOTS[i][0];
                int sy = topPos + SLOTS[i][1];
                if (mouseX >= sx && mouseX < sx + TRADE_W && mouseY >= sy && mouseY < sy + TRADE_H) {
                    // Ask the server to buy the clicked trade.
                    com.quadavik.legendarynpc.network.ModNetwork.CHANNEL.sendToServer(
                        new com.quadavik.legendarynpc.network.BuyTradePacket(scrollBase + i));
                    // Marks the card with the accepted texture until the button is released.
                    pressedSlot = scrollBase + i;
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxS = maxScroll();
        if (maxS > 0) {
            // Each wheel notch moves exactly one row regardless of delta size: positive delta
            // scrolls up, negative down, clamped to 0..maxScroll.
            scrollRow = Math.max(0, Math.min(maxS, scrollRow - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int maxS = maxScroll();
        if (draggingThumb && maxS > 0) {
            // Maps the cursor's position on the 137 px thumb travel to a row. With maxScroll 2 and
            // the cursor 68 px below the top, frac is about 0.496 and rounds to row 1.
            float frac = (float) (mouseY - (topPos + SCROLL_THUMB_TOP)) / (SCROLL_THUMB_BOTTOM - SCROLL_THUMB_TOP);
            scrollRow = Math.max(0, Math.min(maxS, Math.round(frac * maxS)));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any left release ends both the pressed highlight and a thumb drag.
        if (button == 0) { pressedSlot = -1; draggingThumb = false; }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // ESCAPE: tell the server the board was closed, then close the screen ourselves.
        if (keyCode == 256) {
            // Index -1 is the close marker in BuyTradePacket; it is sent before the screen is
            // replaced.
            com.quadavik.legendarynpc.network.ModNetwork.CHANNEL.sendToServer(
                new com.quadavik.legendarynpc.network.BuyTradePacket(-1)); // -1: board closed
            this.f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Also tell the server the board was closed when closing by other means.
        com.quadavik.legendarynpc.network.ModNetwork.CHANNEL.sendToServer(
            new com.quadavik.legendarynpc.network.BuyTradePacket(-1));
        super.m_7379_();
    }

    /**
     * Instance shortcut that supplies this screen's font to the static overload.
     */
    private void renderCount(GuiGraphics g, net.minecraft.world.item.ItemStack stack, int slotX, int slotY) {
        renderCount(g, this.f_96547_, stack, slotX, slotY);
    }

    // 100+ stacks: draw the decorations without the count text, then the number
    // scaled to 0.75 at the bottom-right corner (>=10000 as "Nk").
    public static void renderCount(GuiGraphics g, net.minecraft.client.gui.Font font,
                                   net.minecraft.world.item.ItemStack stack, int slotX, int slotY) {
        // Stacks of 99 or fewer use the standard path unchanged. Larger counts use an empty corner
        // text, then their own label: 150 stays "150", 25000 becomes "25k".
        int count = stack.m_41613_();
        if (count <= 99) { g.m_280370_(font, stack, slotX, slotY); return; }
        g.m_280302_(font, stack, slotX, slotY, ""); // decorations without the corner text
        String label = count >= 10000 ? (count / 1000) + "k" : String.valueOf(count);
        float s = 0.75f;
        g.m_280168_().m_85836_();
        // Lifting z to 200 keeps the label in front of the item and its decorations.
        g.m_280168_().m_252880_(0.0f, 0.0f, 200.0f); // above the item-decorations z level
        g.m_280168_().m_85841_(s, s, 1.0f);
        // Coordinates are divided by the 0.75 scale so that, after scaling, the label's right edge
        // lands at slotX + 17 and its top at slotY + 17 - 5.25.
        float tx = ((slotX + 17) - font.m_92895_(label) * s) / s;
        float ty = ((slotY + 17) - 7f * s) / s;
        g.m_280056_(font, label, Math.round(tx), Math.round(ty), 0xFFFFFF, true);
        g.m_280168_().m_85849_();
    }
}

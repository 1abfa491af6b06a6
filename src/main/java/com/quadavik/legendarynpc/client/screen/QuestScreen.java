/*
 * Drives a client-side quest menu with three tabs: a quest list with Active and Completed modes
 * plus a detail panel, a paged grid of collected quest items, and a list of unlocked tutorials
 * with scrollable image pages. Everything is laid out in panel pixels; updateTransform recomputes
 * renderFactor and the origin each frame so the panel keeps forcedScale whatever the GUI scale,
 * and screenX/screenY and panelX/panelY convert between screen and panel units for clipping and
 * hit tests. Quest and item data are read from ClientQuestLog, which the constructor asks the
 * server to refresh, and each render first runs autoSelect so a selection appears once entries
 * arrive. Input handlers change shared state (tab, mode, scroll target, selection, search query)
 * that the next frame reads, while claims, read marks and objective toggles go out as packets.
 * Static deep-link fields set through focusQuest, focusInventory and focusCompleted are consumed
 * by the next screen that is constructed.
 */
package com.quadavik.legendarynpc.client.screen;

import com.quadavik.legendarynpc.client.ClientQuestLog;
import com.quadavik.legendarynpc.client.EditorKeybind;
import com.quadavik.legendarynpc.client.QuestItemIconCache;
import com.quadavik.legendarynpc.client.TutorialImageCache;
import com.quadavik.legendarynpc.config.ClientConfig;
import com.quadavik.legendarynpc.config.TutorialDefinition;
import com.quadavik.legendarynpc.config.TutorialManager;
import com.quadavik.legendarynpc.dialog.compat.PlayerGive;
import com.quadavik.legendarynpc.network.ClaimQuestRewardPacket;
import com.quadavik.legendarynpc.network.MarkQuestReadPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.QuestLogDataPacket;
import com.quadavik.legendarynpc.network.RequestQuestLogPacket;
import com.quadavik.legendarynpc.network.SetObjectivePacket;
import com.quadavik.legendarynpc.quest.QuestItems;
import com.quadavik.legendarynpc.registry.ModSounds;
import com.mojang.blaze3d.systems.RenderSystem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Quest menu drawn from quest_menu.png at a fixed scale of 2 or 3, independent
 * of the GUI scale, centered on screen. All layout numbers are panel pixels of
 * the 534x320 menu texture.
 */
public class QuestScreen extends Screen {

    /**
     * Every plate, icon, bar and tile in this screen is cut from this one texture; each draw
     * passes ATLAS_W and ATLAS_H, so the u and v values throughout are pixel positions in the
     * 1024x512 sheet.
     */
    private static final ResourceLocation MENU_TEXTURE = new ResourceLocation("legendarynpc", "textures/gui/quest_menu.png");
    private static final int ATLAS_W = 1024;
    private static final int ATLAS_H = 512;

    // Atlas coords (panel x, y in the 534x320 menu)
    public static final int PANEL_U = 0;
    /**
     * Applied in screenX/panelX and as a translation after the panel background is drawn, so
     * content coordinates sit one pixel right of the background while the background itself stays
     * at the panel origin.
     */
    public static final int CONTENT_DX = 1;  // content is drawn one px right of the panel texture
    public static final int CONTENT_DY = 0;
    public static final int PANEL_V = 0;
    public static final int PANEL_W = 534;
    public static final int PANEL_H = 320;

    /**
     * Unclaimed reward tile cell; renderDetails swaps to the SLOT_CLAIMED cell once the slot's
     * rewardClaimed flag is set.
     */
    private static final int SLOT_U = 301;
    private static final int SLOT_V = 321;
    private static final int SLOT_CLAIMED_U = 323;
    private static final int SLOT_CLAIMED_V = 321;
    // XP reward tile: + n*22 picks the tier (1=xp100, 2=xp1000)
    private static final int XP_U = 345;
    private static final int XP_V = 321;
    private static final int XP_CLAIMED_U = 367;
    private static final int XP_CLAIMED_V = 321;
    // + n*22 picks the "can't claim" icon per tier
    private static final int XP_DENIED_U = 389;
    private static final int XP_TIER_STEP = 22;
    // Each reward tile is 22x22 with its thick border included; the item is
    // centered inside the border, so it sits at the slot origin inset by 3.
    private static final int SLOT_SIZE = 22;
    private static final int SLOT_ITEM_INSET = 3;
    /**
     * Item reward i is drawn at SLOT_X + i * SLOT_STEP, so the third slot (i = 2) starts at 203 +
     * 52 = 255; the XP tile takes the next free position after the last item.
     */
    private static final int SLOT_X = 203;   // panel x, col 0
    private static final int SLOT_Y = 275;   // panel y
    private static final int SLOT_STEP = 26; // panel px between slot origins
    /**
     * Cross overlay drawn over a reward tile while ClientQuestLog reports that slot as denied,
     * blinking with a 120 ms period.
     */
    private static final int DENIED_U = 323;
    private static final int DENIED_V = 343;
    /**
     * GIFT_SIZE is also the size of the done check and new-quest icons, which share the same
     * position at the left of a quest row.
     */
    private static final int GIFT_U = 40;
    private static final int GIFT_V = 321;
    private static final int GIFT_SIZE = 10;
    private static final int NEW_U = 301;
    private static final int DONE_U = 301;
    private static final int DONE_V = 353;
    // Completed quests show a check icon; hovering it shows the completion date.
    private static final int DONE_TOOLTIP_COLOR = 0xDDCEBF;
    private static final String DONE_TOOLTIP_TEXT = "Quest finished on :";
    /**
     * Day.month.year, then the hour, a literal h and the minutes, in the system default time zone
     * (see formatCompletion).
     */
    private static final DateTimeFormatter DONE_FORMAT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy - HH'h'mm");
    private static final int NEW_TOOLTIP_COLOR = 0xD2792B;
    private static final String NEW_TOOLTIP_TEXT = "New Quest";
    private static final int NEW_V = 343;

    /**
     * Scrollbar thumb sprite; its top moves between barTop() and BAR_BOTTOM, so the thumb covers
     * the column down to BAR_BOTTOM + BAR_H.
     */
    private static final int BAR_U = 0, BAR_V = 399, BAR_W = 6, BAR_H = 33;
    private static final int BAR_X = 165;      // panel x of the list scrollbar column
    private static final int BAR_OFFSET_X = 1; // its graphic is one px right of the column
    private static final int BAR_DRAW_X = BAR_X + BAR_OFFSET_X;
    /**
     * The thumb position is linear in scroll: barY = barTop() + (BAR_BOTTOM - barTop()) *
     * listScroll / maxScroll, so on the Quests tab half scrolled gives 121 + 152 * 0.5 = 197.
     */
    private static final int BAR_TOP = 121;    // first travelable pixel
    private static final int TUT_BAR_TOP = 101; // the tutorials list starts higher
    private static final int BAR_BOTTOM = 273; // lowest bar top

    /**
     * Default body text colour; TEXT_SHADOW_COLOR is the lighter colour drawShadowed paints one
     * pixel below it.
     */
    private static final int TEXT_COLOR = 0x886E6A;
    private static final int TEXT_SHADOW_COLOR = 0xDDCEBF;
    private static final int TEXT_SHADOW_DY = 1;
    private static final int CAT_COLOR = 0x594D4D;
    private static final int CAT_HOVER_COLOR = 0x994551;
    private static final int TAB_COLOR = 0x594D4D;
    private static final int TAB_ACTIVE_COLOR = 0xA5583A;

    // Selected tab: its own plate row in the atlas and a brighter, unshadowed label
    private static final int TAB_SELECTED_COLOR = 0xFFE597;
    /**
     * The selected tab's plates come from this atlas row instead of TAB_V, and its label is drawn
     * without the shadow pass.
     */
    private static final int TAB_SELECTED_V = 432;
    private static final int QUEST_COLOR = 0xDDCEBF;
    private static final int PENDING_COLOR = 0xFFD700;
    private static final int XP_TOOLTIP_COLOR = 0x73D35A;

    // Detail panel
    private static final int NAME_X = 204;
    private static final int NAME_Y = 86;
    private static final int DESC_X = 204;
    private static final int DESC_Y = 103;

    /**
     * Objective lines start at y 178 and advance LINE_STEP per wrapped line; drawing stops as soon
     * as the next line would start at or below OBJ_BOTTOM.
     */
    private static final int OBJ_X = 210, OBJ_Y = 178, OBJ_BOTTOM = 250, LINE_STEP = 10;
    // Objective checkboxes
    private static final int CHECKBOX_W = 8; // ☐/☑ glyph advance
    private static final int OBJ_TEXT_INDENT = 10; // text starts after the checkbox
    private static final int TAB_U = 0, TAB_V = 341, TAB_W = 100, TAB_H = 22;
    // Tab atlas layout: 33px wide left and right caps flank a 34px wide middle
    // run that stretches to fit the title (see renderTabs / blitTab).
    private static final int TAB_NUDGE_X = 0;
    /**
     * Shared top of all tab plates; hover and click tests use TAB_Y..TAB_Y + TAB_H.
     */
    private static final int TAB_Y = 43 + 0;
    private static final int TAB_STEP = 125;
    private static final int TAB_GAP = 25;      // gap between tabs
    private static final int TAB_LEFT_U = 0, TAB_LEFT_W = 33;
    private static final int TAB_MID_U = 33, TAB_MID_W = 34;
    private static final int TAB_RIGHT_U = 67, TAB_RIGHT_W = 33;
    /**
     * 66 px: a tab can never be narrower than its two caps, so the stretched middle piece is
     * simply skipped at that width.
     */
    private static final int TAB_MIN_W = TAB_LEFT_W + TAB_RIGHT_W; // both caps
    /**
     * Added on both sides of the label width in tabWidth.
     */
    private static final int TAB_TEXT_PAD = 14;
    private static final int TAB_TEXT_Y = 50;
    /**
     * The array index is the value stored in currentTab; index 0 is the Quests tab, which the code
     * tests as a literal 0.
     */
    private static final String[] TAB_NAMES = {"Quests", "Inventory", "Tutorials"};
    private static final int TAB_INVENTORY = 1;
    private static final int TAB_TUTORIALS = 2;

    // Opening animation: the menu fades in and rises OPEN_RISE panel px into
    // its place over OPEN_MS.
    private static final float OPEN_MS = 180f;
    /**
     * Multiplied by (1 - openProgress()) and renderFactor in updateTransform, so the offset
     * shrinks from 14 panel px to 0 as the opening animation runs.
     */
    private static final int OPEN_RISE = 14; // panel px the menu starts below its place

    // Tutorials tab
    private static final int TUT_ROW_U = 7, TUT_ROW_V = 399, TUT_ROW_W = 127, TUT_ROW_H = 20, TUT_ROW_GAP = 2;
    /**
     * Label inset on each side of a tutorial row; the title is ellipsized to TUT_ROW_W minus twice
     * this, 111 px.
     */
    private static final int TUT_LABEL_X = 8;
    // Page column (right of the list): textured backdrop sized to the view area,
    // pages scroll inside a clipped GUI scissor
    private static final int TUT_BG_U = 535, TUT_BG_V = 0, TUT_BG_W = 301, TUT_BG_H = 228;
    /**
     * Both the tutorial page backdrop and the inventory grid backdrop are drawn at this position.
     */
    private static final int TUT_BG_X = 194, TUT_BG_Y = 79;
    private static final int TUT_VIEW_X = 194, TUT_VIEW_W = 301;
    /**
     * View height used for clipping and the page scroll limit; one pixel shorter than the
     * backdrop.
     */
    private static final int TUT_VIEW_Y = TUT_BG_Y, TUT_VIEW_H = 227;
    private static final int TUT_PAGE_GAP = 4;

    /**
     * Category header plate; rowHeight adds 2 px spacing, so each header row takes 20 px in the
     * list.
     */
    private static final int CAT_U = 0, CAT_CLOSED_V = 363, CAT_OPEN_V = 381, CAT_W = 129, CAT_H = 18;
    // Row hit areas span CAT_X..CAT_X+CAT_W.
    private static final int CAT_X = CONTENT_DX + 33;
    /**
     * Category labels and quest names start at these x positions, which already include CONTENT_DX
     * on top of the content translation.
     */
    private static final int CAT_LABEL_X = CONTENT_DX + 41;
    private static final int QUEST_TEXT_X = CONTENT_DX + 45;
    private static final int LIST_X = CONTENT_DX + 11;
    /**
     * The Active button spans x 34..99 and the Completed one 98..163, so their hit boxes share one
     * column; clickModeButton checks Active first, so it wins there.
     */
    private static final int MODE_BTN_W = 65, MODE_BTN_H = 19;
    private static final int MODE_BTN_Y = 98;                    // panel y, list starts at 119
    private static final int MODE_BTN_ACTIVE_X = CAT_X;
    private static final int MODE_BTN_COMPLETED_X = CAT_X + 64;  // completed button sits right of the active one
    private static final int MODE_BTN_HOVER_V = 454;
    private static final int MODE_BTN_ACTIVE_HOVER_U = 0;
    private static final int MODE_BTN_COMPLETED_HOVER_U = 64;
    /**
     * Strip drawn over the mode buttons on the Tutorials tab, where the list starts 20 px higher.
     */
    private static final int MODE_BTN_COVER_U = 0, MODE_BTN_COVER_V = 473, MODE_BTN_COVER_W = 129, MODE_BTN_COVER_H = 22;
    /**
     * Also the top of the inventory detail card; INV_PANEL_Y and the detail icon and name rows are
     * derived from this value.
     */
    private static final int MODE_BTN_COVER_X = CAT_X, MODE_BTN_COVER_Y = 97;  // 34..163
    /**
     * The quest list window spans y 119..307; both LIST_H and TUT_LIST_H end the list at the same
     * bottom edge.
     */
    private static final int LIST_Y = 119, LIST_W = 152, LIST_H = 188;
    private static final int TUT_LIST_Y = 99, TUT_LIST_H = 208; // no mode buttons: the list starts 20px higher

    /**
     * Quest rows are 14 px tall, so rowHeight returns either 20 for a header or 14 for a quest.
     */
    private static final int QUEST_ROW_H = 14;
    // Corner button: flips the menu between scale 2 and 3 (kept for the session).
    private static final int SCALE_BTN_X = 465, SCALE_BTN_Y = 24;
    /**
     * scaleButtonBounds returns these in the order x, y, w, h, shared by the tooltip and the click
     * handler.
     */
    private static final int SCALE_BTN_W = 17, SCALE_BTN_H = 9;
    /**
     * Search box bounds used for the click focus test; renderSearch draws text 3 px inside it and
     * keeps the visible tail within SEARCH_W - 6.
     */
    private static final int SEARCH_X = 52, SEARCH_Y = 76, SEARCH_W = 120, SEARCH_H = 12;
    private static final int SEARCH_TEXT_COLOR = 0xDDCEBF;
    private static final int SEARCH_HINT_COLOR = 0x7A6A66;
    /**
     * Height of the gradient over the bottom of the list; its strength also scales with how much
     * content is left below, see renderList.
     */
    private static final int LIST_FADE_H = 26;
    private static final int LIST_FADE_DY = 1; // fade ends one px below the list
    private static final int LIST_FADE_COLOR = 0x3D3032;
    // Wheel scrolling: SCROLL_SPEED is the easing time constant in ms,
    // SCROLL_STEP the px one notch moves the target.
    private static final float SCROLL_SPEED = 45f, SCROLL_STEP = 24f;

    // Inventory tab: grid of the collected quest items, 9x6 per page.
    private static final int INV_BG_U = 535, INV_BG_V = 227, INV_BG_W = 301, INV_BG_H = 227;
    /**
     * 54 items per page; inventoryPages divides by this, rounding up.
     */
    private static final int INV_COLS = 9, INV_ROWS = 6, INV_PER_PAGE = INV_COLS * INV_ROWS;
    /**
     * Grid slot s sits at x = 216 + (s % 9) * 29, y = 120 + (s / 9) * 28, so slot 10 (column 1,
     * row 1) is at (245, 148).
     */
    private static final int INV_SLOT_X0 = 216, INV_SLOT_Y0 = 120;
    private static final int INV_SLOT_DX = 29;
    private static final int INV_SLOT_DY = 28;
    private static final int INV_ICON_INSET = 3, INV_ICON_SIZE = 16;

    /**
     * Page counter baseline and its centre x; the arrows are placed symmetrically around
     * INV_PAGE_CX.
     */
    private static final int INV_PAGE_Y = 289, INV_PAGE_CX = 344; // page counter row
    /**
     * With these values the left arrow box starts at 344 - 34 - 6 = 304 and the right one at 344 +
     * 34 - 6 = 372.
     */
    private static final int INV_ARROW_DX = 34, INV_ARROW_W = 12, INV_ARROW_H = 10;

    /**
     * Highlight frame, 24x26, drawn one pixel up and left of the slot origin so it surrounds the
     * icon's 22 px hit box.
     */
    private static final int INV_SLOT_HL_U = 100, INV_SLOT_HL_V = 428, INV_SLOT_HL_W = 24, INV_SLOT_HL_H = 26;
    private static final int INV_SLOT_HL_DX = -1, INV_SLOT_HL_DY = -1;
    /**
     * Rare items always show a frame: INV_SLOT_RARE_U normally, INV_SLOT_RARE_HL_U when selected
     * or hovered; plain items only get a frame when selected or hovered.
     */
    private static final int INV_SLOT_RARE_U = 124;

    // Sort buttons: alphabetical, rarity, date.
    private static final int SORT_BTN_W = 20, SORT_BTN_H = 21, SORT_BTN_Y = 85;
    /**
     * Index i of SORT_BTN_X, SORT_BTN_HOVER_U, SORT_KEYS and SORT_LABELS refers to the same
     * button: 0 name, 1 rarity, 2 date.
     */
    private static final int[] SORT_BTN_X = {340, 362, 384};
    private static final int[] SORT_BTN_HOVER_U = {129, 149, 169};
    private static final int SORT_BTN_HOVER_V = 454;
    private static final String[] SORT_KEYS = {"name", "rarity", "date"};
    private static final String[] SORT_LABELS = {"Sort alphabetically", "Sort by rarity", "Sort by date"};
    /**
     * -1 means no sort button under the cursor; renderSortButtons writes it each frame on the
     * Inventory tab and render clears it on other tabs.
     */
    private int hoveredSortButton = -1;

    private static final int INV_SLOT_RARE_HL_U = 148;

    /**
     * 836: the detail card sits just right of the 301 px wide grid backdrop in the atlas.
     */
    private static final int INV_PANEL_U = INV_BG_U + 301, INV_PANEL_V = 0;
    private static final int INV_PANEL_W = 143, INV_PANEL_H = 212;
    private static final int INV_PANEL_X = CAT_X, INV_PANEL_Y = MODE_BTN_COVER_Y; // below the page header
    private static final int INV_DETAIL_ICON_X = CONTENT_DX + 41;
    private static final int INV_DETAIL_ICON_Y = MODE_BTN_COVER_Y + 10;
    private static final int INV_DETAIL_ICON_SIZE = 16;
    private static final int INV_DETAIL_NAME_X = CONTENT_DX + 71;                    // right of the icon
    private static final int INV_DETAIL_NAME_Y = MODE_BTN_COVER_Y + 11;
    private static final int INV_DETAIL_NAME_W = 95;
    private static final int INV_DETAIL_NAME_H = 13;
    private static final int INV_DETAIL_DESC_PAD = 4;
    /**
     * The description block is 99x85, so drawCenteredBlock fits at most 85 / 10 = 8 lines and
     * centres fewer lines vertically.
     */
    private static final int INV_DETAIL_DESC_X = 55;
    private static final int INV_DETAIL_DESC_Y = 141;
    private static final int INV_DETAIL_DESC_W = 99;
    private static final int INV_DETAIL_DESC_H = 85;
    private static final int INV_DETAIL_DESC_COLOR = 0xA89088;
    private static final int INV_EMPTY_COLOR = TEXT_COLOR;
    private static final int INV_TOOLTIP_COLOR = TEXT_SHADOW_COLOR;

    // Detail column of the Quests tab
    private static final int DETAIL_X = 203;
    /**
     * Wrap and ellipsis width for the quest name and description; objective text wraps at DETAIL_W
     * - 16 = 264 instead.
     */
    private static final int DETAIL_W = 280;

    /**
     * Static, so a scale picked with the corner button carries over to every menu opened later in
     * the same session.
     */
    private static int forcedScale = 3; // scale the menu is drawn at, toggled by the corner button
    /**
     * forcedScale divided by the current GUI scale: at forcedScale 3 and GUI scale 2 it is 1.5, so
     * one panel pixel covers three window pixels regardless of the GUI setting.
     */
    private float renderFactor = 1f;
    /**
     * Screen-space position of the panel's top-left corner, recomputed by updateTransform every
     * frame and whenever the scale changes.
     */
    private float originX = 0f, originY = 0f;
    /**
     * Only used by the close handler; returnScreen, when set, takes precedence over it.
     */
    private final boolean returnToInventory;
    /**
     * Cleared on first use in the close handler, so the menu returns to this screen once.
     */
    private Screen returnScreen;

    /**
     * Switching through switchTab resets scroll and selections; tabFor and the deep-link flag set
     * it directly without those resets.
     */
    private int currentTab = 0; // index into TAB_NAMES
    /**
     * Shared by the quest list and the tutorial list, since only one of them is visible at a time.
     */
    private float listScroll = 0f; // eased current offset
    /**
     * Wheel, keyboard and track clicks only move this target; tickScroll then eases listScroll
     * toward it.
     */
    private float scrollTarget = 0f; // where listScroll eases to; dragging the bar sets both
    /**
     * Wall-clock time of the previous tickScroll call; 0 before the first frame, which tickScroll
     * treats as a 16 ms step.
     */
    private long lastScrollFrame = 0L;
    private boolean draggingBar;
    /**
     * Distance from the thumb top to the press point, subtracted while dragging so the thumb does
     * not jump to the cursor.
     */
    private double barDragGrip; // grab point inside the bar on press (keeps it under the cursor)
    /**
     * Id rather than entry reference, so the selection survives the entry list being replaced by a
     * new server packet.
     */
    private String selectedQuestId;
    // Deep link: quest to select once the server's entries arrive; null means
    // no pending focus.
    private String pendingFocus;

    /**
     * Starting point of openProgress; taken when the screen object is constructed, so the
     * animation runs from construction.
     */
    private final long openTime = System.currentTimeMillis();
    // Search bar: while focused, typed chars and backspace edit the query;
    // lists filter live and scroll back to the top.
    private String searchQuery = "";
    /**
     * Set by renderList for the row whose icon is under the cursor and read by renderGiftTooltip
     * later in the same frame; renderList clears all three first.
     */
    private QuestLogDataPacket.Entry hoveredGift;
    private boolean hoveredNew;
    private QuestLogDataPacket.Entry hoveredDone;
    /**
     * Null until renderTutorialList picks the first key, or after switchTab clears it.
     */
    private String selectedTutorial; // page previewed in the right column
    private float pageScroll = 0f, pageTarget = 0f; // same easing feel as the list
    private boolean searchFocused;
    /**
     * Static, so autoSelect can restore the last viewed quest in a menu opened later.
     */
    private static String lastQuestId; // remembered across opens so the menu reopens where it was

    // One-shot deep links, consumed by the next opened menu. The quest's list
    // mode comes from its own state (see tabFor).
    private static String focusQuestId;
    /**
     * Set by focusInventory and cleared by the next constructor, which then opens on the Inventory
     * tab.
     */
    private static boolean focusInventoryFlag;
    private static boolean focusCompletedFlag;
    /**
     * Null or empty ids are ignored and leave any earlier link in place; a later call before a
     * menu opens replaces the earlier id.
     */
    public static void focusQuest(String questId) {
        if (questId != null && !questId.isEmpty()) focusQuestId = questId;
    }
    /**
     * Only one menu reads each flag: the constructor resets it as it applies it.
     */
    public static void focusInventory() { focusInventoryFlag = true; }
    /**
     * Consumed together with focusInventoryFlag in the constructor; when both are set the menu
     * opens on the Inventory tab with completedMode already on.
     */
    public static void focusCompleted() { focusCompletedFlag = true; }

    // Quests tab mode: completed view swaps the active list for the finished
    // quests. Lives in the Quests tab (not its own tab).
    private boolean completedMode;
    // Inventory tab state
    private int invPage;
    /**
     * Item shown in the detail card; renderInventoryGrid falls back to the first listed item when
     * no collected item has this id.
     */
    private String selectedItemId;
    /**
     * Item under the cursor in the grid this frame; renderInventoryTooltip shows its name.
     */
    private QuestLogDataPacket.Item hoveredItem;

    /**
     * Repeating the current mode is a no-op, so selection and scroll survive; a real switch forces
     * the Quests tab, clears the selection and resets scroll to the top.
     */
    public void setCompletedMode(boolean completed) {
        if (completedMode == completed) return;
        completedMode = completed;
        currentTab = 0; // the mode picks its own list
        selectedQuestId = null;
        // Clearing the flag lets the next autoSelect pick the remembered quest or the first row of
        // the new list.
        autoSelected = false; // reselect a row of the new list
        listScroll = 0f;
        scrollTarget = 0f;
    }
    public boolean completedMode() { return completedMode; }

    // Collapsed-category keys are kept per mode, so both lists remember their
    // own open and closed sections.
    private String listKey() { return (completedMode ? "completed" : "active") + ":"; }

    /**
     * Set once autoSelect has run against real data, so later frames do not override the user's
     * own choice; only setCompletedMode clears it again.
     */
    private boolean autoSelected;
    /**
     * Keys are listKey() + category name, for example "active:General"; the set belongs to this
     * screen instance, so a newly opened menu starts with every category expanded.
     */
    private final Set<String> collapsedCategories = new HashSet<>();


    /**
     * Header rows carry a null quest; quest rows carry their category too, so a click can tell
     * which group it hit.
     */
    private record ListRow(boolean isCategory, String category, QuestLogDataPacket.Entry quest) {}

    /**
     * Delegates with returnToInventory false; closing then goes back to the given screen once.
     */
    public QuestScreen(Screen returnScreen) {
        this(false);
        this.returnScreen = returnScreen;
    }

    /**
     * Runs the one-shot deep links, then requests fresh data; until that data arrives the list and
     * detail panel stay empty or show the previous log.
     */
    public QuestScreen(boolean returnToInventory) {
        super(Component.m_237113_("Quests"));
        this.returnToInventory = returnToInventory;
        // {quest} deep link: select that quest once the server list arrives
        this.pendingFocus = focusQuestId;
        focusQuestId = null;
        // {inventory} / {completed} deep link: open on that tab / mode
        // instead; Completed is the quests mode with the finished list, not a tab
        if (focusInventoryFlag) { focusInventoryFlag = false; currentTab = TAB_INVENTORY; }
        // Only the mode is set here; the quest tab stays current unless the inventory flag also
        // applied.
        if (focusCompletedFlag) { focusCompletedFlag = false; completedMode = true; }
        ClientQuestLog.clearAlert();
        // Uses the global client instance, since this runs from the constructor.
        playOpenSound();
        // Ask for a fresh questlog: completions done while the menu was closed,
        // and our own reward claims, must show immediately each time it opens.
        ModNetwork.CHANNEL.sendToServer(new RequestQuestLogPacket());
    }

    /**
     * Keeps renderFactor and the origin current whenever the base class runs this hook, not only
     * when a frame is rendered.
     */
    @Override
    protected void m_7856_() { updateTransform(); }

    /**
     * Quadratic ease-out of the elapsed time: t = elapsed / 180 ms clamped to 0..1, result 1 - (1
     * - t)^2; at 90 ms t is 0.5 and the result 0.75, reaching 1 at 180 ms.
     */
    private float openProgress() {
        float t = (System.currentTimeMillis() - openTime) / OPEN_MS;
        t = t < 0f ? 0f : t > 1f ? 1f : t;
        return 1f - (1f - t) * (1f - t);
    }

    /**
     * Centres the scaled panel and lifts it 4 scaled pixels; with a 960x540 screen and
     * renderFactor 1.5, originX = (960 - 801) / 2 = 79.5 and originY = (540 - 480) / 2 - 6 = 24,
     * plus 21 at the very start of the opening rise.
     */
    private void updateTransform() {
        // Falls back to forcedScale when no client is attached yet, which makes renderFactor 1.
        double scale = this.f_96541_ != null ? this.f_96541_.m_91268_().m_85449_() : forcedScale;
        renderFactor = (float) (forcedScale / scale);
        originX = (this.f_96543_ - PANEL_W * renderFactor) / 2f;
        originY = (this.f_96544_ - PANEL_H * renderFactor) / 2f - 4f * renderFactor;
        originY += (1f - openProgress()) * OPEN_RISE * renderFactor;
    }

    /**
     * Rounded because the clip rectangles built from these corners need whole screen units;
     * CONTENT_DX is added so results match the translated content layer.
     */
    private int screenX(int panelPosX) {
        return Math.round(originX + (CONTENT_DX + panelPosX) * renderFactor);
    }
    private int screenY(int panelPosY) {
        return Math.round(originY + (CONTENT_DY + panelPosY) * renderFactor);
    }
    /**
     * Inverse of screenX without rounding: with originX 79.5 and renderFactor 1.5, mouse x 231
     * maps to (231 - 79.5) / 1.5 - 1 = 100.
     */
    private double panelX(double mouseX) { return (mouseX - originX) / renderFactor - CONTENT_DX; }
    private double panelY(double mouseY) { return (mouseY - originY) / renderFactor - CONTENT_DY; }
    /**
     * The Tutorials tab has no mode buttons, so its list, clip window and scrollbar track all
     * start 20 px higher than on the other tabs.
     */
    private int listY() { return currentTab == TAB_TUTORIALS ? TUT_LIST_Y : LIST_Y; }
    private int listH() { return currentTab == TAB_TUTORIALS ? TUT_LIST_H : LIST_H; }
    private int barTop() { return currentTab == TAB_TUTORIALS ? TUT_BAR_TOP : BAR_TOP; }

    /**
     * Label width plus 14 px padding on each side, never below TAB_W (100) or the two caps; short
     * labels therefore all get the same 100 px plate.
     */
    private int tabWidth(int index) {
        int natural = f_96547_.m_92895_(TAB_NAMES[index]) + TAB_TEXT_PAD * 2;
        return Math.max(TAB_W, Math.max(TAB_MIN_W, natural));
    }

    /**
     * Sums all tab widths plus TAB_GAP between neighbours to centre the row in PANEL_W; with three
     * 100 px tabs the total is 350, so tab 0 starts at 92, tab 1 at 217 and tab 2 at 342.
     */
    private int tabX(int index) {
        int total = -TAB_GAP; // tabs are centered as one row with TAB_GAP between them
        for (int i = 0; i < TAB_NAMES.length; i++) total += tabWidth(i) + TAB_GAP;
        int x = (PANEL_W - total) / 2 + TAB_NUDGE_X;
        for (int i = 0; i < index; i++) x += tabWidth(i) + TAB_GAP;
        return x;
    }

    // Draws a tab at panel x with the given width, atlas v; the middle piece stretches to fill
    private void blitTab(GuiGraphics g, int x, int width, int v) {
        // Middle width left after both 33 px caps: a 100 px tab gets 34, the natural middle size;
        // wider tabs stretch it and a 66 px tab skips it.
        int midDstW = width - TAB_LEFT_W - TAB_RIGHT_W;
        g.m_280163_(MENU_TEXTURE, x, TAB_Y, TAB_LEFT_U, v, TAB_LEFT_W, TAB_H, ATLAS_W, ATLAS_H);
        if (midDstW > 0) g.m_280411_(MENU_TEXTURE, x + TAB_LEFT_W, TAB_Y, midDstW, TAB_H,
                TAB_MID_U, v, TAB_MID_W, TAB_H, ATLAS_W, ATLAS_H);
        g.m_280163_(MENU_TEXTURE, x + width - TAB_RIGHT_W, TAB_Y, TAB_RIGHT_U, v, TAB_RIGHT_W, TAB_H, ATLAS_W, ATLAS_H);
    }

    /**
     * A new array each call; callers index it as x, y, width, height.
     */
    private int[] scaleButtonBounds() {
        return new int[]{SCALE_BTN_X, SCALE_BTN_Y, SCALE_BTN_W, SCALE_BTN_H};
    }

    /**
     * Only the Quests tab yields entries, so on the other tabs buildRows is empty and
     * listMaxScroll is 0; entry order follows ClientQuestLog.entries().
     */
    private List<QuestLogDataPacket.Entry> tabEntries() {
        List<QuestLogDataPacket.Entry> out = new ArrayList<>();
        if (currentTab != 0) return out; // only the Quests tab lists quests; completed is now Active/Completed modes
        boolean wantCompleted = completedMode;
        for (QuestLogDataPacket.Entry entry : ClientQuestLog.entries()) {
            if (!matchesSearch(entry)) continue;
            // "Completed" mode = fully done: the quest is completed and has no
            // unclaimed reward left (Active = incomplete, or completed-but-
            // -pending).
            boolean fullyDone = entry.completed && !entry.rewardsPending;
            // A completed quest with an unclaimed reward is not fully done, so it stays in the
            // Active list until its last reward is claimed.
            if (fullyDone == wantCompleted) out.add(entry);
        }
        return out;
    }

    // Search filter: matches the quest name, description, category or any
    // objective, case-insensitive. Empty query matches everything.
    private boolean searching() { return !searchQuery.isEmpty(); }

    /**
     * Lower-cases both sides with Locale.ROOT on every call, so the match does not depend on the
     * system locale.
     */
    private boolean matchesSearch(QuestLogDataPacket.Entry entry) {
        if (searchQuery.isEmpty()) return true;
        String q = searchQuery.toLowerCase(Locale.ROOT);
        if (entry.name.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (entry.description.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (entry.category.toLowerCase(Locale.ROOT).contains(q)) return true;
        for (String text : entry.objectiveTexts) {
            if (text.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    // Quest list rows: a header per category, followed by its quests unless
    // the category is collapsed.
    private List<ListRow> buildRows() {
        // Insertion order keeps categories in the order their first quest appears; an empty
        // category is grouped under "General".
        Map<String, List<QuestLogDataPacket.Entry>> byCategory = new LinkedHashMap<>();
        for (QuestLogDataPacket.Entry entry : tabEntries()) {
            byCategory.computeIfAbsent(entry.category.isEmpty() ? "General" : entry.category,
                    k -> new ArrayList<>()).add(entry);
        }
        List<ListRow> rows = new ArrayList<>();
        for (Map.Entry<String, List<QuestLogDataPacket.Entry>> group : byCategory.entrySet()) {
            rows.add(new ListRow(true, group.getKey(), null));
            // Searching shows every match; the collapsed state is left untouched
            if (!searching() && collapsedCategories.contains(listKey() + group.getKey())) continue;
            for (QuestLogDataPacket.Entry quest : group.getValue()) {
                rows.add(new ListRow(false, group.getKey(), quest));
            }
        }
        return rows;
    }

    /**
     * Height model shared by rendering, click hit tests, ensureRowVisible and listMaxScroll;
     * changing it here keeps all four consistent.
     */
    private int rowHeight(ListRow row) { return row.isCategory() ? CAT_H + 2 : QUEST_ROW_H; }

    // Quest-scoped rewards don't take space in the real inventory.
    private boolean isQuestReward(String itemId) {
        // Quest-scoped reward references skip the real-inventory checks in both space checks
        // below.
        return QuestItems.isRewardRef(itemId);
    }

    // Client-side guess whether one reward stack fits into the main inventory.
    private boolean clientHasSpace(String itemId, int count) {
        // Answers true whenever it cannot judge: quest rewards, no client or player, an extended
        // inventory, or an item id that is not registered.
        if(isQuestReward(itemId)) return true;
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return true;
        if (PlayerGive.hasExtendedInventory(this.f_96541_.f_91074_)) return true;

        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(itemId));
        if (item == null) return true;

        ItemStack stack = new ItemStack(item, count);
        // Accumulates free room for this item: an empty slot adds a full stack of it, a matching
        // partial stack adds what it can still take.
        int space = 0;
        for (ItemStack inv : this.f_96541_.f_91074_.m_150109_().f_35974_) {
            if (inv.m_41619_()) space += stack.m_41741_();
            else if (ItemStack.m_150942_(inv, stack)) space += Math.max(0, inv.m_41741_() - inv.m_41613_());
            // Returns as soon as enough room is found; for 70 items with a 64 max, a matching
            // stack of 40 adds 24, then an empty slot adds 64, reaching 88.
            if (space >= count) return true;
        }
        return space >= count;
    }

    // Menu sounds: vanilla button click for buttons, mod sounds for selection,
    // opening and rewards.
    private void playButtonSound() {
        // Each sound helper does nothing until the screen has its client reference.
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }
    private void playSelectionSound() {
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.SELECTION.get(), 1.0f));
    }
    private void playOpenSound() {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.QUEST_OPEN.get(), 1.0f));
    }
    private void playRewardSound() {
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.REWARD.get(), 1.0f));
    }
    private void playAnswerSound() {
        if (f_96541_ != null)
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(ModSounds.ANSWER.get(), 1.0f));
    }

    /**
     * Cuts text to fit width with "..." appended; trailing spaces before the ellipsis are dropped,
     * and text that already fits is returned unchanged.
     */
    private String ellipsize(String text, int width) {
        if (f_96547_.m_92895_(text) <= width) return text;
        // Room left for text after the ellipsis, never negative, so a very narrow width yields
        // just "...".
        int budget = Math.max(0, width - f_96547_.m_92895_("..."));
        String cut = f_96547_.m_92834_(text, budget);
        return cut.stripTrailing() + "...";
    }

    /**
     * Looks the id up in the current entries each call, so a quest dropped from the latest server
     * data makes renderDetails draw nothing.
     */
    private QuestLogDataPacket.Entry selectedQuest() {
        if (selectedQuestId == null) return null;
        for (QuestLogDataPacket.Entry entry : ClientQuestLog.entries()) {
            if (entry.questId.equals(selectedQuestId)) return entry;
        }
        return null;
    }

    // The tab that shows this entry's list: fully done entries switch to the
    // completed mode, everything else to active.
    private int tabFor(QuestLogDataPacket.Entry entry) {
        // Sets completedMode directly instead of through setCompletedMode, so the selection and
        // scroll are not reset here; applyFocus sets them itself right after.
        completedMode = entry.completed && !entry.rewardsPending;
        return 0; // the only list tab is Quests
    }

    // Deep link: select the pending quest. True once it was applied; dropped
    // when the list is in and the quest isn't part of it.
    private boolean applyFocus() {
        // While no entries have arrived the pending id is kept, so the link survives until the
        // first data packet.
        if (pendingFocus == null) return false;
        for (QuestLogDataPacket.Entry entry : ClientQuestLog.entries()) {
            if (!entry.questId.equals(pendingFocus)) continue;
            currentTab = tabFor(entry);
            selectedQuestId = entry.questId;
            lastQuestId = selectedQuestId; // it becomes the remembered one
            // A deep-linked quest counts as viewed and is marked read like a clicked one.
            markRead(entry);
            pendingFocus = null;
            autoSelected = true;
            listScroll = 0f;
            scrollTarget = 0f;
            return true;
        }
        // Once data is present and the id was not found, the link is dropped so it is not searched
        // every frame.
        if (!ClientQuestLog.entries().isEmpty()) pendingFocus = null; // list is in, quest is gone
        return false;
    }

    // Selects the remembered quest, or the first listed one, once the data is in
    private void autoSelect() {
        // A pending deep link takes precedence over restoring the remembered quest.
        if (applyFocus()) return;
        if (autoSelected || currentTab != 0) return;
        // Wait for the first real data packet
        List<QuestLogDataPacket.Entry> active = tabEntries();
        // No entries yet: autoSelected stays false so the next frame tries again once the packet
        // lands.
        if (ClientQuestLog.entries().isEmpty()) return;
        autoSelected = true;
        // An empty list still counts as handled, so quests that appear later in this mode are not
        // auto-selected.
        if (active.isEmpty()) return;
        // Restores lastQuestId only when it is in the current mode's list; otherwise the first
        // entry is taken and becomes the remembered quest.
        for (QuestLogDataPacket.Entry entry : active) {
            if (entry.questId.equals(lastQuestId)) {
                selectedQuestId = lastQuestId; // last opened is still in this list: restore it
                return;
            }
        }
        selectedQuestId = active.get(0).questId;
        lastQuestId = selectedQuestId;
    }

    /**
     * Per frame: apply selection defaults, rebuild the transform, convert the mouse to panel units
     * once, then draw everything in panel pixels.
     */
    @Override
    public void m_88315_(@NotNull GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        autoSelect();
        updateTransform();
        double pmx = panelX(mouseX), pmy = panelY(mouseY);
        // Used as the shader alpha for the whole panel, so it fades in as it rises.
        float open = openProgress(); // fade in while opening

        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, open);
        g.m_280168_().m_85836_();
        // After these two steps every coordinate below is in panel pixels; translating by
        // CONTENT_DX after the background shifts only the content layer.
        g.m_280168_().m_252880_(originX, originY, 0);   // everything below is drawn in panel px (PANEL_W x PANEL_H)
        g.m_280168_().m_85841_(renderFactor, renderFactor, 1);
        g.m_280163_(MENU_TEXTURE, 0, 0, PANEL_U, PANEL_V, PANEL_W, PANEL_H, ATLAS_W, ATLAS_H);
        g.m_280168_().m_252880_(CONTENT_DX, CONTENT_DY, 0);
        // Tabs and search first, then the page of the current tab
        renderTabs(g, pmx, pmy);
        renderSearch(g);
        // Tab bodies are exclusive: Tutorials draws its list and pages, Inventory its detail card
        // and grid, and the Quests tab the mode buttons, list and details.
        if (currentTab == TAB_TUTORIALS) {
            // Hide the mode buttons behind the cover strip
            g.m_280163_(MENU_TEXTURE, MODE_BTN_COVER_X, MODE_BTN_COVER_Y, MODE_BTN_COVER_U, MODE_BTN_COVER_V, MODE_BTN_COVER_W, MODE_BTN_COVER_H, ATLAS_W, ATLAS_H);
            renderTutorialList(g, pmx, pmy);
            renderTutorialPages(g);
        } else if (currentTab == TAB_INVENTORY) {
            renderInventoryDetail(g);
            renderInventoryGrid(g, pmx, pmy);
        }
        // hoveredSortButton and hoveredItem are only refreshed by the grid on the Inventory tab.
        // Without this reset, stale values would keep showing their tooltips on other tabs.
        if (currentTab != TAB_INVENTORY) { hoveredSortButton = -1; hoveredItem = null; } // only the grid draws the sort buttons and items
        if (currentTab != TAB_INVENTORY && currentTab != TAB_TUTORIALS) {
            renderModeButtons(g, pmx, pmy); // mode buttons on the Quests tab only
            renderList(g, pmx, pmy);
            renderDetails(g, pmx, pmy);
        }
        // Tooltips are drawn last so they lie on top of the tab content.
        renderScaleButton(g, pmx, pmy);
        renderGiftTooltip(g, pmx, pmy);
        renderInventoryTooltip(g, pmx, pmy);
        // Pops the panel transform before the base render, so anything the base class draws uses
        // plain screen coordinates.
        g.m_280168_().m_85849_();

        // Restores full opacity so later drawing is not faded by the opening animation.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // Tab plates with centered labels
    private void renderTabs(GuiGraphics g, double pmx, double pmy) {
        // Selected tabs use their own plate row and an unshadowed bright label; other tabs get a
        // shadowed label that brightens on hover.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            int x = tabX(i);
            int w = tabWidth(i);
            boolean selected = currentTab == i;
            blitTab(g, x, w, selected ? TAB_SELECTED_V : TAB_V);
            boolean hover = pmx >= x && pmx < x + w && pmy >= TAB_Y && pmy < TAB_Y + TAB_H;
            // Label centred in the plate: x + (plate width - text width) / 2.
            int tx = x + (w - f_96547_.m_92895_(TAB_NAMES[i])) / 2;
            if (selected) g.m_280056_(f_96547_, TAB_NAMES[i], tx, TAB_TEXT_Y, TAB_SELECTED_COLOR, false);
            else drawShadowed(g, TAB_NAMES[i], tx, TAB_TEXT_Y, hover ? TAB_ACTIVE_COLOR : TAB_COLOR);
        }
    }

    // -- Scrolling ----------------------------------------------------------

    private void tickScroll() {
        // Eases listScroll toward scrollTarget once per frame; called by renderList or
        // renderTutorialList, so scrolling only advances while one of those lists is drawn.
        long now = System.currentTimeMillis();
        // Wall-clock step between frames, capped at 100 ms so a frame hitch makes the list snap at
        // most part of the way rather than overshoot.
        float dt = lastScrollFrame == 0 ? 16f : Math.min(100f, now - lastScrollFrame); // clamp the frame time after a hitch
        lastScrollFrame = now;
        float delta = scrollTarget - listScroll;
        // Snaps when within 0.15 px so the eased value settles exactly on the target instead of
        // approaching it forever.
        if (Math.abs(delta) < 0.15f) { listScroll = scrollTarget; return; }
        // Moves a time-based fraction of the gap: at 16 ms it is 1 - e^(-16/45), about 0.30, so a
        // 24 px notch moves about 7 px in the first frame.
        listScroll += delta * (1f - (float) Math.exp(-dt / SCROLL_SPEED)); // framerate-independent ease
    }

    // -- Search bar ---------------------------------------------------------

    private void renderSearch(GuiGraphics g) {
        // Leading characters are dropped until the text fits SEARCH_W - 6, so the end of a long
        // query, next to the cursor, stays visible.
        String shown = searchQuery;
        while (!shown.isEmpty() && f_96547_.m_92895_(shown) > SEARCH_W - 6) shown = shown.substring(1);
        int ty = SEARCH_Y + 3;
        // The hint shows only when the query is empty and the box is unfocused; a focused empty
        // box shows just the cursor.
        if (shown.isEmpty() && !searchFocused) {
            g.m_280056_(f_96547_, "Search...", SEARCH_X + 3, ty, SEARCH_HINT_COLOR, false);
        } else {
            g.m_280056_(f_96547_, shown, SEARCH_X + 3, ty, SEARCH_TEXT_COLOR, false);
        }
        // Cursor visible during even 500 ms periods, placed right after the visible text.
        if (searchFocused && System.currentTimeMillis() / 500L % 2 == 0) { // blinking cursor
            int cx = SEARCH_X + 3 + f_96547_.m_92895_(shown);
            g.m_280509_(cx, ty - 1, cx + 1, ty + 9, 0xFFDDCEBF);
        }
    }

    /**
     * Any real change jumps the list back to the top, since row positions change with the filter;
     * setting the same value keeps the scroll.
     */
    private void setSearch(String value) {
        if (searchQuery.equals(value)) return;
        searchQuery = value;
        listScroll = 0f;
        scrollTarget = 0f;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go to the search only while it is focused and the character is allowed
        // in text; otherwise the base class handles them.
        if (searchFocused && SharedConstants.m_136188_(codePoint)) {
            // Rejects a character that would make the query 400 px wide or more, but still
            // consumes it.
            if (f_96547_.m_92895_(searchQuery + codePoint) < 400) setSearch(searchQuery + codePoint); // cap the query width
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the search is focused it takes backspace, escape, enter and paste
        if (searchFocused) {
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                // With Ctrl held backspace clears the whole query; otherwise it removes the last
                // character.
                if (!searchQuery.isEmpty()) setSearch(m_96637_() ? "" : searchQuery.substring(0, searchQuery.length() - 1));
                return true;
            }
            // First press empties a non-empty query; only a press on an empty query unfocuses, and
            // neither press closes the screen.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // escape clears the query first, then blurs the search
                if (searchQuery.isEmpty()) searchFocused = false;
                else setSearch("");
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { // blur -> filter accepted
                searchFocused = false;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_V && m_96637_()) {
                // Appends the clipboard text to the query.
                if (f_96541_ != null) setSearch(searchQuery + f_96541_.f_91068_.m_90876_());
                return true;
            }
        }
        // Skipped while the search is focused so the quests keybind can be typed into the query
        // without closing the menu.
        if (!searchFocused && EditorKeybind.OPEN_QUESTS.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        // Tab and Right cycle tabs forward, Left cycles back; Up and Down move the selection in
        // the current list, also while the search is focused.
        if (keyCode == GLFW.GLFW_KEY_TAB) { cycleTab(1); return true; }
        if (keyCode == GLFW.GLFW_KEY_UP) { moveSelection(-1); return true; }
        if (keyCode == GLFW.GLFW_KEY_DOWN) { moveSelection(1); return true; }
        if (keyCode == GLFW.GLFW_KEY_LEFT) { cycleTab(-1); return true; }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) { cycleTab(1); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void cycleTab(int delta) {
        // Wraps both ways: going back from tab 0 gives (0 - 1 + 3) % 3 = 2, the Tutorials tab.
        int next = (currentTab + delta + TAB_NAMES.length) % TAB_NAMES.length;
        if (next == currentTab) return; // no tabs to cycle between
        playButtonSound();
        switchTab(next);
    }

    /**
     * Resets every per-tab view state; autoSelected is left as it is, so autoSelect does not
     * reselect a quest after switching back to the Quests tab.
     */
    private void switchTab(int tab) {
        currentTab = tab;
        listScroll = 0f;
        scrollTarget = 0f;
        selectedQuestId = null;
        selectedTutorial = null;
        pageScroll = 0f;
        pageTarget = 0f;
        invPage = 0;
    }

    // Arrow-key selection: walk the list's rows, keep the selected entry in
    // view, and read it like a click.
    private void moveSelection(int delta) {
        // The Tutorials tab walks its keys instead of quest rows; with no selection, Down picks
        // the first and Up the last.
        if (currentTab == TAB_TUTORIALS) {
            List<String> keys = tutorialKeys();
            if (keys.isEmpty()) return;
            int index = keys.indexOf(selectedTutorial);
            // Clamped, not wrapped: with 5 entries, Down from index 4 stays at 4 and the early
            // return skips the sound.
            int next = index < 0 ? (delta > 0 ? 0 : keys.size() - 1) : Math.max(0, Math.min(keys.size() - 1, index + delta));
            if (next == index) return;
            playSelectionSound();
            selectTutorial(keys.get(next));
            ensureTutorialVisible(next);
            return;
        }
        List<ListRow> rows = buildRows();
        List<Integer> questRows = new ArrayList<>();
        // Only quest rows are selectable, so this keeps their row indices and header rows are
        // stepped over.
        for (int i = 0; i < rows.size(); i++) if (!rows.get(i).isCategory()) questRows.add(i);
        if (questRows.isEmpty()) return;
        int current = -1;
        for (int i = 0; i < questRows.size(); i++) {
            if (rows.get(questRows.get(i)).quest().questId.equals(selectedQuestId)) { current = i; break; }
        }
        // Same rule as the tutorial branch: no current match starts at an end, otherwise the step
        // is clamped to the first and last quest.
        int next = current < 0 ? (delta > 0 ? 0 : questRows.size() - 1) : Math.max(0, Math.min(questRows.size() - 1, current + delta));
        if (next == current) return;
        QuestLogDataPacket.Entry quest = rows.get(questRows.get(next)).quest();
        playSelectionSound();
        selectedQuestId = quest.questId;
        lastQuestId = selectedQuestId;
        // Selecting by keyboard reads the quest like a click: remembered for later opens and
        // marked read.
        markRead(quest);
        ensureRowVisible(rows, questRows.get(next));
    }

    // listScroll eases toward the target, so keyboard jumps must move the
    // target: keep the selected row fully inside [scrollTarget, +listH())
    private void ensureRowVisible(List<ListRow> rows, int index) {
        // Row top found by summing the heights of the rows above it; for header, quest, quest and
        // index 2 that is 20 + 14 = 34.
        int top = 0;
        for (int i = 0; i < index; i++) top += rowHeight(rows.get(i));
        int h = rowHeight(rows.get(index));
        // Scrolls up so the row's top is at the window top, or down so its bottom sits at the
        // window bottom; a row already fully visible leaves the target alone.
        if (top < scrollTarget) scrollTarget = top;
        else if (top + h > scrollTarget + listH()) scrollTarget = top + h - listH();
        // Clamped to the scroll range so short lists never get a target beyond their end.
        scrollTarget = Math.max(0f, Math.min(listMaxScroll(), scrollTarget));
    }

    private void ensureTutorialVisible(int index) {
        int step = TUT_ROW_H + TUT_ROW_GAP;
        // Tutorial rows have a fixed 22 px step; index 10 starts at 220, and with 208 px visible
        // from 0 the target becomes 220 + 20 - 208 = 32.
        int top = index * step;
        if (top < scrollTarget) scrollTarget = top;
        else if (top + TUT_ROW_H > scrollTarget + listH()) scrollTarget = top + TUT_ROW_H - listH();
        scrollTarget = Math.max(0f, Math.min(tutorialMaxScroll(), scrollTarget));
    }

    // -- List ---------------------------------------------------------------

    private boolean overGift(double pmx, double pmy, int rowY) {
        // Icon box is 10x10 at CAT_X + 4, row y + 2; the extra window test stops icons scrolled
        // outside the list from counting as hovered.
        return pmx >= CAT_X + 4 && pmx < CAT_X + 4 + GIFT_SIZE
                && pmy >= rowY + 2 && pmy < rowY + 2 + GIFT_SIZE
                && pmy >= listY() && pmy < listY() + listH(); // icons scrolled out of the list window don't count
    }

    /**
     * Rebuilds rows every frame, then clamps the target before easing, so a list that shrank from
     * filtering or collapsing scrolls back within range.
     */
    private void renderList(GuiGraphics g, double pmx, double pmy) {
        hoveredGift = null;
        hoveredNew = false;
        hoveredDone = null;
        List<ListRow> rows = buildRows();
        int contentH = 0;
        for (ListRow row : rows) contentH += rowHeight(row);
        int maxScroll = Math.max(0, contentH - listH());
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        tickScroll();
        // Clamped again after easing, in case the limit dropped below the eased value.
        listScroll = Math.max(0f, Math.min(maxScroll, listScroll));

        // Clip the rows to the list window
        g.m_280588_(screenX(LIST_X), screenY(listY()), screenX(LIST_X + LIST_W), screenY(listY() + listH()));
        int y = listY() - Math.round(listScroll);
        for (ListRow row : rows) {
            int h = rowHeight(row);
            // Rows overlapping the window even partly are drawn and left to the clip; rows wholly
            // outside are skipped.
            if (y + h >= listY() && y <= listY() + listH()) {
                // Hover also requires the cursor inside the window, so a row clipped away under
                // the window edge is not highlighted.
                boolean hover = pmx >= CAT_X && pmx < CAT_X + CAT_W && pmy >= y && pmy < y + h
                        && pmy >= listY() && pmy < listY() + listH();
                if (row.isCategory()) {
                    // While searching every category is drawn open, matching buildRows, which
                    // ignores collapsed state during a search.
                    boolean open = searching() || !collapsedCategories.contains(listKey() + row.category());
                    g.m_280163_(MENU_TEXTURE, CAT_X, y, CAT_U, open ? CAT_OPEN_V : CAT_CLOSED_V, CAT_W, CAT_H, ATLAS_W, ATLAS_H);
                    drawShadowed(g, row.category(), CAT_LABEL_X, y + 5, hover ? CAT_HOVER_COLOR : CAT_COLOR);
                } else {
                    QuestLogDataPacket.Entry quest = row.quest();
                    boolean selected = quest.questId.equals(selectedQuestId);
                    // Selection plate inside the row
                    if (selected) g.m_280509_(CAT_X + 2, y, CAT_X + CAT_W - 2, y + QUEST_ROW_H, 0xFF594D4D);
                    int textX = QUEST_TEXT_X;
                    // Only one status icon per row, in priority order: unclaimed rewards (gift),
                    // fully claimed (check), then unread (new); any icon shifts the name 4 px
                    // right.
                    if (quest.rewardsPending) { // completed, rewards unclaimed: gift
                        g.m_280163_(MENU_TEXTURE, CAT_X + 4, y + 2, GIFT_U, GIFT_V, GIFT_SIZE, GIFT_SIZE, ATLAS_W, ATLAS_H);
                        textX = QUEST_TEXT_X + 4;
                        if (overGift(pmx, pmy, y)) hoveredGift = quest;
                    } else if (quest.completed) { // everything claimed: done check
                        g.m_280163_(MENU_TEXTURE, CAT_X + 4, y + 2, DONE_U, DONE_V, GIFT_SIZE, GIFT_SIZE, ATLAS_W, ATLAS_H);
                        textX = QUEST_TEXT_X + 4;
                        if (overGift(pmx, pmy, y)) hoveredDone = quest;
                    } else if (!quest.read) { // issued but unopened: new-quest icon
                        g.m_280163_(MENU_TEXTURE, CAT_X + 4, y + 2, NEW_U, NEW_V, GIFT_SIZE, GIFT_SIZE, ATLAS_W, ATLAS_H);
                        textX = QUEST_TEXT_X + 4;
                        if (overGift(pmx, pmy, y)) hoveredNew = true;
                    }
                    int color = QUEST_COLOR;
                    // Reward-pending blink: gold every other 500ms
                    if (quest.rewardsPending && System.currentTimeMillis() / 500L % 2L == 0) color = PENDING_COLOR;
                    // Name width up to the row's right margin: CAT_X + CAT_W - 6 - textX gives 111
                    // px without an icon and 107 with one.
                    String label = ellipsize(quest.name, CAT_X + CAT_W - 6 - textX); // reserve the right edge margin
                    g.m_280056_(f_96547_, label, textX, y + 3, color, false);
                }
            }
            y += h;
        }
        // Ends the clip before the fade and scrollbar, which are drawn outside the list window.
        g.m_280618_();

        // Content still hidden below the window, in px.
        float remaining = maxScroll - listScroll;
        if (remaining > 0.5f) { // more list below: fade the last lines out
            // Fade strength grows with hidden content up to LIST_FADE_H: 13 px left gives alpha
            // about 127, 26 px or more gives full strength.
            int alpha = (int) (Math.min(1f, remaining / LIST_FADE_H) * 255f);
            // Gradient from transparent to the panel colour
            g.m_280024_(CAT_X, listY() + listH() - LIST_FADE_H + LIST_FADE_DY, CAT_X + CAT_W, listY() + listH() + LIST_FADE_DY,
                    LIST_FADE_COLOR, (alpha << 24) | (LIST_FADE_COLOR & 0xFFFFFF));
        }

        // With nothing to scroll the thumb rests at the top of the track.
        int barY = maxScroll > 0 ? barTop() + Math.round((BAR_BOTTOM - barTop()) * (listScroll / maxScroll)) : barTop();
        g.m_280163_(MENU_TEXTURE, BAR_DRAW_X, barY, BAR_U, BAR_V, BAR_W, BAR_H, ATLAS_W, ATLAS_H);
    }

    // -- Mode buttons (above the quest list) --------------------------------
    // Active / Completed side by side over the Quests tab; each highlights
    // from its own atlas cell on hover.

    private boolean overModeButton(double pmx, double pmy, boolean completed) {
        // The Completed button sits 64 px right of the Active one.
        int x = completed ? MODE_BTN_COMPLETED_X : MODE_BTN_ACTIVE_X;
        return pmx >= x && pmx < x + MODE_BTN_W && pmy >= MODE_BTN_Y && pmy < MODE_BTN_Y + MODE_BTN_H;
    }

    /**
     * Draws only the hover plate of the button under the cursor; nothing is drawn for the current
     * mode.
     */
    private void renderModeButtons(GuiGraphics g, double pmx, double pmy) {
        if (overModeButton(pmx, pmy, false))
            g.m_280163_(MENU_TEXTURE, MODE_BTN_ACTIVE_X, MODE_BTN_Y, MODE_BTN_ACTIVE_HOVER_U, MODE_BTN_HOVER_V, MODE_BTN_W, MODE_BTN_H, ATLAS_W, ATLAS_H);
        if (overModeButton(pmx, pmy, true))
            g.m_280163_(MENU_TEXTURE, MODE_BTN_COMPLETED_X, MODE_BTN_Y, MODE_BTN_COMPLETED_HOVER_U, MODE_BTN_HOVER_V, MODE_BTN_W, MODE_BTN_H, ATLAS_W, ATLAS_H);
    }

    // Switches the mode (resetting selection and scroll); a click on the
    // current mode is swallowed without effect.
    private boolean clickModeButton(double pmx, double pmy) {
        // Either button consumes the click even when it selects the mode already shown, so the
        // click goes no further.
        if (overModeButton(pmx, pmy, false)) {
            if (completedMode) { playButtonSound(); setCompletedMode(false); }
            return true;
        }
        if (overModeButton(pmx, pmy, true)) {
            if (!completedMode) { playButtonSound(); setCompletedMode(true); }
            return true;
        }
        return false;
    }

    /**
     * Same sum as renderList, rebuilt on demand for input handlers that run between frames.
     */
    private int listMaxScroll() {
        int contentH = 0;
        for (ListRow row : buildRows()) contentH += rowHeight(row);
        return Math.max(0, contentH - listH());
    }

    // Light shadow one px below the text
    private void drawShadowed(GuiGraphics g, String text, int x, int y, int color) {
        // Shadow pass first, one px lower, so the coloured text lands on top.
        g.m_280056_(f_96547_, text, x, y + TEXT_SHADOW_DY, TEXT_SHADOW_COLOR, false);
        g.m_280056_(f_96547_, text, x, y, color, false);
    }
    private void drawShadowed(GuiGraphics g, FormattedCharSequence text, int x, int y, int color) {
        g.m_280649_(f_96547_, text, x, y + TEXT_SHADOW_DY, TEXT_SHADOW_COLOR, false);
        g.m_280649_(f_96547_, text, x, y, color, false);
    }

    // -- Detail panel -------------------------------------------------------

    // Selected quest: name, description, objectives and reward slots
    private void renderDetails(GuiGraphics g, double pmx, double pmy) {
        // No selection, or a selected id missing from the latest data, leaves the detail column
        // empty.
        QuestLogDataPacket.Entry quest = selectedQuest();
        if (quest == null) return;
        drawShadowed(g, ellipsize(quest.name, DETAIL_W), NAME_X, NAME_Y, TEXT_COLOR);

        // Description (max 5 lines)
        int y = DESC_Y;
        // Lines are drawn from y 103 in 10 px steps and stop once y passes OBJ_Y - 30 = 148, which
        // allows lines at 103 through 143: five lines.
        for (FormattedCharSequence line : f_96547_.m_92923_(DialogScreen.legacy(quest.description), DETAIL_W)) {
            drawShadowed(g, line, DESC_X, y, TEXT_COLOR);
            y += LINE_STEP;
            if (y > OBJ_Y - 30) break;
        }

        // Objectives: progress inline (1/1), wraps if too long
        int naviY = OBJ_Y - 22;
        // Heading sits 22 px above the first objective line.
        drawShadowed(g, "Objectives", DESC_X, naviY, TEXT_COLOR);
        // Same creative-mode check as clickObjective, so checkboxes highlight only for players who
        // can toggle them.
        boolean canToggle = editableObjectives();
        int oy = OBJ_Y;
        // Objective data arrives as parallel lists indexed by i: texts, progress and targets.
        for (int i = 0; i < quest.objectiveTexts.size() && oy < OBJ_BOTTOM; i++) {
            int progress = quest.objectiveProgress.get(i);
            int target = quest.objectiveTargets.get(i);
            // An objective counts as done once progress reaches the target, which picks the ticked
            // box glyph.
            boolean done = progress >= target;
            // Same wrapping as clickObjective uses, so the clickable block height matches the
            // drawn lines.
            List<FormattedCharSequence> wrapped = objectiveLines(quest, i);
            int colour = TEXT_COLOR;
            // Hover requires the 8 px checkbox column but spans every wrapped line vertically; the
            // highlight colours the box and its text together.
            if (canToggle && pmx >= OBJ_X && pmx < OBJ_X + CHECKBOX_W && pmy >= oy - 1 && pmy < oy + wrapped.size() * LINE_STEP - 1) colour = 0xFFE8A33D;  // only hovering the checkbox
            g.m_280056_(f_96547_, done ? "\u2611" : "\u2610", OBJ_X, oy, colour, false);
            // oy advances per drawn line and the OBJ_BOTTOM check stops even mid-objective, so
            // long lists are truncated at the panel bottom.
            for (int line = 0; line < wrapped.size() && oy < OBJ_BOTTOM; line++, oy += LINE_STEP) {
                g.m_280649_(f_96547_, wrapped.get(line), OBJ_X + OBJ_TEXT_INDENT, oy, colour, false);
            }
        }

        // Rewards
        boolean hasItems = !quest.rewardItems.isEmpty();
        // The rewards heading and tiles are drawn only when there is an item or an XP reward.
        boolean hasXp = quest.rewardXp > 0;
        if (!hasItems && !hasXp) return;
        // A message from ClientQuestLog replaces the heading, in red.
        String message = ClientQuestLog.activeMessage();
        if (message != null) {
            drawShadowed(g, message, DESC_X, SLOT_Y - 14, 0xCC2222); // red claim notice
        } else {
            drawShadowed(g, "Rewards", DESC_X, SLOT_Y - 14, TEXT_COLOR);
        }

        // Empty stack means no vanilla item is hovered; the tooltip branch at the end tests it
        // first.
        ItemStack hovered = ItemStack.f_41583_;
        String hoveredQuestReward = null;
        boolean xpHover = false;
        long now = System.currentTimeMillis();
        for (int i = 0; i < quest.rewardItems.size(); i++) {
            int x = SLOT_X + i * SLOT_STEP;
            // Indices beyond the claimed list count as unclaimed.
            boolean claimed = i < quest.rewardClaimed.size() && quest.rewardClaimed.get(i);
            boolean hover = pmx >= x && pmx < x + SLOT_SIZE && pmy >= SLOT_Y && pmy < SLOT_Y + SLOT_SIZE;
            g.m_280163_(MENU_TEXTURE, x, SLOT_Y, claimed ? SLOT_CLAIMED_U : SLOT_U,
                    claimed ? SLOT_CLAIMED_V : SLOT_V, SLOT_SIZE, SLOT_SIZE, ATLAS_W, ATLAS_H);
            String rewardId = quest.rewardItems.get(i);
            // Quest-scoped rewards have no registry item, so their icon comes from the icon cache,
            // with an empty texture when none was sent for that index.
            if(isQuestReward(rewardId)) { // quest item reward: icon from the icon cache
                String qid = QuestItems.rewardRefId(rewardId);
                String texture = i < quest.rewardTextures.size() ? quest.rewardTextures.get(i) : "";
                QuestItemIconCache.draw(g, qid, texture,
                        x + SLOT_ITEM_INSET, SLOT_Y + SLOT_ITEM_INSET, INV_ICON_SIZE);
                // The count is drawn raised on z 200 so it stays above the icon drawn just before.
                int count = quest.rewardCounts.get(i);
                if (count > 1) {
                    String text = String.valueOf(count);
                    g.m_280168_().m_85836_();
                    g.m_280168_().m_252880_(0, 0, 200);
                    g.m_280056_(f_96547_, text,
                            x + SLOT_SIZE - SLOT_ITEM_INSET - f_96547_.m_92895_(text) + 1,
                            SLOT_Y + SLOT_SIZE - SLOT_ITEM_INSET - 7, 0xFFFFFF, true);
                    g.m_280168_().m_85849_();
                }
                if (hover) hoveredQuestReward = i < quest.rewardNames.size() ? quest.rewardNames.get(i) : qid;
            }

            // Vanilla rewards are looked up in the item registry; an unknown id draws no icon but
            // the slot stays clickable.
            Item item = isQuestReward(rewardId) ? null : ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(rewardId));
            if (item != null) {
                ItemStack stack = new ItemStack(item, quest.rewardCounts.get(i));
                g.m_280480_(stack, x + SLOT_ITEM_INSET, SLOT_Y + SLOT_ITEM_INSET);
                g.m_280370_(f_96547_, stack, x + SLOT_ITEM_INSET, SLOT_Y + SLOT_ITEM_INSET);
                if (hover) hovered = stack;
            }
            // Claim hover plate only on a completed quest's unclaimed slot.
            if (hover && quest.completed && !claimed) { // ready to claim: light hover plate
                g.m_280509_(x + 1, SLOT_Y + 1, x + SLOT_SIZE - 1, SLOT_Y + SLOT_SIZE - 1, 0x30FFFFFF);
            }
            // Blinks with a 120 ms period while ClientQuestLog reports this slot as denied.
            if (ClientQuestLog.isDenied(quest.questId, i) && now / 120L % 2L == 0L) { // denied claim: blinking cross
                g.m_280163_(MENU_TEXTURE, x, SLOT_Y, DENIED_U, DENIED_V, SLOT_SIZE, SLOT_SIZE, ATLAS_W, ATLAS_H);
            }
        }
        // XP-reward tile after the item rewards, same claim flow (claimIndex -1)
        if (hasXp) {
            // XP uses claim index -1 in ClientQuestLog and in ClaimQuestRewardPacket.
            int x = xpSlotX(quest);
            xpHover = pmx >= x && pmx < x + SLOT_SIZE && pmy >= SLOT_Y && pmy < SLOT_Y + SLOT_SIZE;
            // Row offset: 0 below 100 XP, 22 from 100, 44 from 1000.
            int tierV = xpTier(quest.rewardXp) * XP_TIER_STEP;
            g.m_280163_(MENU_TEXTURE, x, SLOT_Y, quest.xpClaimed ? XP_CLAIMED_U : XP_U,
                    (quest.xpClaimed ? XP_CLAIMED_V : XP_V) + tierV, SLOT_SIZE, SLOT_SIZE, ATLAS_W, ATLAS_H);
            if (xpHover && quest.completed && !quest.xpClaimed) { // same claim plate as items
                g.m_280509_(x + 1, SLOT_Y + 1, x + SLOT_SIZE - 1, SLOT_Y + SLOT_SIZE - 1, 0x30FFFFFF);
            }
            if (ClientQuestLog.isDenied(quest.questId, -1) && now / 120L % 2L == 0L) {
                g.m_280163_(MENU_TEXTURE, x, SLOT_Y, XP_DENIED_U, XP_V + tierV, SLOT_SIZE, SLOT_SIZE, ATLAS_W, ATLAS_H);
            }
        }

        // One tooltip at most, in priority order: vanilla item, quest item (name plus "Quest
        // item"), then the XP tile.
        if (!hovered.m_41619_()) {
            g.m_280153_(f_96547_, hovered, (int) pmx, (int) pmy);
        } else if (hoveredQuestReward != null) { // quest item reward
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_(hoveredQuestReward).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(TEXT_SHADOW_COLOR))));
            lines.add(Component.m_237113_("Quest item").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(TEXT_COLOR))));
            g.m_280666_(f_96547_, lines, (int) pmx, (int) pmy);
        } else if (xpHover) {
            String xp = "+" + quest.rewardXp + " XP" + (quest.xpClaimed ? " (claimed)" : "");
            g.m_280557_(f_96547_, Component.m_237113_(xp).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(XP_TOOLTIP_COLOR))), (int) pmx, (int) pmy);
        }
    }

    // XP tile tier: 0 below 100, 1 below 1000, 2 from 1000 on
    private int xpTier(int xp) { return xp >= 1000 ? 2 : xp >= 100 ? 1 : 0; }

    // The XP tile sits right after the item rewards
    private int xpSlotX(QuestLogDataPacket.Entry quest) {
        // The tile follows the item slots: with three item rewards it sits at 203 + 3 * 26 = 281.
        return SLOT_X + quest.rewardItems.size() * SLOT_STEP;
    }

    // Claim-all capacity sim
    private boolean clientHasSpaceForAll(QuestLogDataPacket.Entry quest) {
        // Same optimistic exits as clientHasSpace: without a player or with an extended inventory
        // every claim is assumed to fit.
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) return true;
        if (PlayerGive.hasExtendedInventory(this.f_96541_.f_91074_)) return true;

        // fill copies of the inventory stacks with every unclaimed reward in turn
        List<ItemStack> sim = new ArrayList<>();
        // Rewards are placed one after another into these copies, so they compete for the same
        // free slots, unlike the single-slot check.
        for (ItemStack inv : this.f_96541_.f_91074_.m_150109_().f_35974_) sim.add(inv.m_41777_()); // copies, the real inventory stays untouched

        for (int i = 0; i < quest.rewardItems.size(); i++) {
            // Already claimed and quest-scoped rewards take no room and are skipped.
            if (i < quest.rewardClaimed.size() && quest.rewardClaimed.get(i)) continue;
            if(isQuestReward(quest.rewardItems.get(i))) continue; // doesn't touch a real stack
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(quest.rewardItems.get(i)));
            if (item == null) continue;
            ItemStack proto = new ItemStack(item);
            int remaining = quest.rewardCounts.get(i);
            for (int slot = 0; slot < sim.size() && remaining > 0; slot++) {
                ItemStack cur = sim.get(slot);
                // An empty simulated slot takes up to one full stack of the item.
                if (cur.m_41619_()) {
                    int put = Math.min(remaining, proto.m_41741_());
                    sim.set(slot, new ItemStack(item, put));
                    remaining -= put;
                } else if (ItemStack.m_150942_(cur, proto)) {
                    // A matching stack is topped up to its max, and the copy is changed in place
                    // so later rewards see it fuller.
                    int put = Math.min(remaining, cur.m_41741_() - cur.m_41613_());
                    cur.m_41764_(cur.m_41613_() + put);
                    remaining -= put;
                }
            }
            // Any reward that cannot be fully placed fails the whole claim; with one empty slot
            // and two rewards that each need a full stack, this returns false.
            if (remaining > 0) return false;
        }
        return true;
    }

    // Tooltips for the list icons: completion date, new quest, or the
    // unclaimed rewards of a gift
    private void renderGiftTooltip(GuiGraphics g, double pmx, double pmy) {
        // List-icon tooltips in priority order: the done check's completion date, then "New
        // Quest", then the gift.
        if (hoveredDone != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_(DONE_TOOLTIP_TEXT).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(DONE_TOOLTIP_COLOR))));
            lines.add(Component.m_237113_(formatCompletion(hoveredDone.completedAt)).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(DONE_TOOLTIP_COLOR))));
            g.m_280666_(f_96547_, lines, (int) pmx, (int) pmy);
            return;
        }
        if(hoveredNew) {
            g.m_280557_(f_96547_, Component.m_237113_(NEW_TOOLTIP_TEXT).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(NEW_TOOLTIP_COLOR))), (int) pmx, (int) pmy);
            return;
        }
        if (hoveredGift == null) return;
        List<Component> lines = new ArrayList<>();
        // A full inventory blocks the claim-all click (see claimAll), so the
        // tooltip only gives the reason
        if (!clientHasSpaceForAll(hoveredGift)) {
            // A full inventory replaces the reward list with only this line.
            lines.add(Component.m_237113_("Your inventory is full").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xCC2222))));
            g.m_280666_(f_96547_, lines, (int) pmx, (int) pmy);
            return;
        }
        lines.add(Component.m_237113_("Claim all").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(TEXT_SHADOW_COLOR))));
        // Lists only unclaimed rewards, one "* countx name" line each; unregistered vanilla ids
        // are left out, and missing quest-reward names show "?".
        for (int i = 0; i < hoveredGift.rewardItems.size(); i++) {
            if (i < hoveredGift.rewardClaimed.size() && hoveredGift.rewardClaimed.get(i)) continue;
            if (isQuestReward(hoveredGift.rewardItems.get(i))) {
                String name = i < hoveredGift.rewardNames.size() ? hoveredGift.rewardNames.get(i) : "?";
                lines.add(Component.m_237113_("* " + hoveredGift.rewardCounts.get(i) + "x " + name));
            } else {
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(hoveredGift.rewardItems.get(i)));
                if (item == null) continue;
                ItemStack stack = new ItemStack(item, hoveredGift.rewardCounts.get(i));
                lines.add(Component.m_237113_("* " + stack.m_41613_() + "x ").m_7220_(stack.m_41786_()));
            }
        }
        // XP appears only while it is still unclaimed.
        if (hoveredGift.rewardXp > 0 && !hoveredGift.xpClaimed) {
            lines.add(Component.m_237113_("* +" + hoveredGift.rewardXp + " XP").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(XP_TOOLTIP_COLOR))));
        }
        g.m_280666_(f_96547_, lines, (int) pmx, (int) pmy);
    }

    private String formatCompletion(int epochSeconds) {
        // A zero or negative timestamp is treated as unknown instead of formatting the epoch.
        if(epochSeconds <= 0) return "an unknown date";
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).format(DONE_FORMAT);
    }

    // Viewing a quest clears its new flag and tells the server
    private void markRead(QuestLogDataPacket.Entry quest) {
        // Runs once per quest: the local flag is set at once so the new icon disappears before
        // fresh data comes back.
        if (quest.read) return;
        quest.read = true;
        ModNetwork.CHANNEL.sendToServer(new MarkQuestReadPacket(quest.questId));
    }

    /**
     * Runs the same simulation as the gift tooltip, so a click is refused exactly when that
     * tooltip shows the full-inventory line.
     */
    private void claimAll(QuestLogDataPacket.Entry quest) {
        if (!clientHasSpaceForAll(quest)) {
            // Refusal is shown on slot 0's denied state and nothing is sent.
            ClientQuestLog.markDenied(quest.questId, 0); // flashes the first reward slot
            return;
        }
        playRewardSound(); // success sound over claim packets, skipped on full
        // One claim packet per unclaimed item index, quest-scoped rewards included, plus index -1
        // for unclaimed XP.
        for (int i = 0; i < quest.rewardItems.size(); i++) {
            if (i < quest.rewardClaimed.size() && quest.rewardClaimed.get(i)) continue;
            ModNetwork.CHANNEL.sendToServer(new ClaimQuestRewardPacket(quest.questId, i));
        }
        if (quest.rewardXp > 0 && !quest.xpClaimed) {
            ModNetwork.CHANNEL.sendToServer(new ClaimQuestRewardPacket(quest.questId, -1));
        }
    }

    // -- Tutorials tab ------------------------------------------------------

    // Tutorial keys the local player has unlocked, filtered by the search query
    private List<String> tutorialKeys() {
        // Keeps ClientQuestLog's unlock order; unlocked keys with no loaded definition are
        // dropped, which also keeps them out of row counts.
        List<String> out = new ArrayList<>();
        String query = searchQuery.toLowerCase(Locale.ROOT);
        for (String key : ClientQuestLog.unlockedTutorials()) {
            TutorialDefinition def = TutorialManager.all().get(key);
            if (def == null) continue; // unknown definition
            // Matches the query against the title or the key, case-insensitive.
            if (!query.isEmpty() && !def.title.toLowerCase(Locale.ROOT).contains(query) && !key.toLowerCase(Locale.ROOT).contains(query)) continue;
            out.add(key);
        }
        return out;
    }

    /** The scroll limit of the list shown on the current tab. */
    private int tabMaxScroll() {
        // On the Inventory tab this resolves to listMaxScroll, which is 0 there, so the scrollbar
        // and wheel over the list do nothing.
        return currentTab == TAB_TUTORIALS ? tutorialMaxScroll() : listMaxScroll();
    }

    private int tutorialMaxScroll() {
        // Fixed 22 px per row: 12 tutorials need 264 px, leaving 264 - 208 = 56 px to scroll.
        int contentH = tutorialKeys().size() * (TUT_ROW_H + TUT_ROW_GAP);
        return Math.max(0, contentH - listH());
    }

    private void renderTutorialList(GuiGraphics g, double pmx, double pmy) {
        List<String> keys = tutorialKeys();
        int maxScroll = Math.max(0, keys.size() * (TUT_ROW_H + TUT_ROW_GAP) - listH());
        scrollTarget = Math.max(0f, Math.min(maxScroll, scrollTarget));
        tickScroll();
        listScroll = Math.max(0f, Math.min(maxScroll, listScroll));
        // With nothing selected the first listed tutorial is previewed, which also happens after
        // every switch to this tab.
        if (selectedTutorial == null && !keys.isEmpty()) selectTutorial(keys.get(0)); // default preview

        g.m_280588_(screenX(LIST_X), screenY(listY()), screenX(LIST_X + LIST_W), screenY(listY() + listH()));
        int y = listY() - Math.round(listScroll);
        for (String key : keys) {
            if (y + TUT_ROW_H >= listY() && y <= listY() + listH()) {
                boolean hover = pmx >= CAT_X && pmx < CAT_X + TUT_ROW_W && pmy >= y && pmy < y + TUT_ROW_H
                        && pmy >= listY() && pmy < listY() + listH();
                g.m_280163_(MENU_TEXTURE, CAT_X, y, TUT_ROW_U, TUT_ROW_V, TUT_ROW_W, TUT_ROW_H, ATLAS_W, ATLAS_H);
                TutorialDefinition def = TutorialManager.all().get(key);
                String title = def == null ? key : def.title;
                boolean selected = key.equals(selectedTutorial);
                int color = hover || selected ? CAT_HOVER_COLOR : CAT_COLOR;
                // CAT_LABEL_X also lines tutorial titles up with quest category labels.
                drawShadowed(g, ellipsize(title, TUT_ROW_W - (TUT_LABEL_X * 2)), CAT_LABEL_X, y + 6, color);
            }
            y += TUT_ROW_H + TUT_ROW_GAP;
        }
        g.m_280618_();

        float remaining = maxScroll - listScroll;
        if (remaining > 0.5f) { // more list below: fade the last lines out
            int alpha = (int) (Math.min(1f, remaining / LIST_FADE_H) * 255f);
            // Gradient from transparent to the panel colour
            g.m_280024_(CAT_X, listY() + listH() - LIST_FADE_H + LIST_FADE_DY, CAT_X + CAT_W, listY() + listH() + LIST_FADE_DY,
                    LIST_FADE_COLOR, (alpha << 24) | (LIST_FADE_COLOR & 0xFFFFFF));
        }

        int barY = maxScroll > 0 ? barTop() + Math.round((BAR_BOTTOM - barTop()) * (listScroll / maxScroll)) : barTop();
        g.m_280163_(MENU_TEXTURE, BAR_DRAW_X, barY, BAR_U, BAR_V, BAR_W, BAR_H, ATLAS_W, ATLAS_H);
    }

    /**
     * A new tutorial always opens at its first page.
     */
    private void selectTutorial(String key) {
        selectedTutorial = key;
        pageScroll = 0f;
        pageTarget = 0f; // pages start at the top
    }

    private int pageContentHeight() {
        if (selectedTutorial == null) return 0;
        List<TutorialImageCache.Page> pages = TutorialImageCache.pages(selectedTutorial);
        if (pages.isEmpty()) return 0;
        // Pages stacked with a 4 px gap between neighbours and none after the last: two 200 px
        // pages give 404 px.
        int total = -TUT_PAGE_GAP;
        for (TutorialImageCache.Page page : pages) total += page.height() + TUT_PAGE_GAP;
        return total;
    }

    /**
     * Against the 227 px view, 404 px of pages scroll by at most 177 px.
     */
    private int pageMaxScroll() { return Math.max(0, pageContentHeight() - TUT_VIEW_H); }

    /**
     * The backdrop is always drawn so the column is never blank, even with no tutorial or no
     * pages.
     */
    private void renderTutorialPages(GuiGraphics g) {
        // Page backdrop
        g.m_280163_(MENU_TEXTURE, TUT_BG_X, TUT_BG_Y, TUT_BG_U, TUT_BG_V, TUT_BG_W, TUT_BG_H, ATLAS_W, ATLAS_H);
        if (selectedTutorial == null) return;

        int max = pageMaxScroll();
        pageTarget = Math.max(0f, Math.min(max, pageTarget));
        float delta = pageTarget - pageScroll;
        // Page scrolling uses a fixed per-frame factor of 0.25 rather than tickScroll's time-based
        // easing, so its speed follows the frame rate.
        if (Math.abs(delta) < 0.15f) pageScroll = pageTarget;
        else pageScroll += delta * 0.25f;

        List<TutorialImageCache.Page> pages = TutorialImageCache.pages(selectedTutorial);
        if (pages.isEmpty()) return;

        // Same screen-coordinate clipping as the lists, around the page view.
        g.m_280588_(screenX(TUT_VIEW_X), screenY(TUT_VIEW_Y), screenX(TUT_VIEW_X + TUT_VIEW_W), screenY(TUT_VIEW_Y + TUT_VIEW_H));
        int y = TUT_VIEW_Y - Math.round(pageScroll);
        for (TutorialImageCache.Page page : pages) {
            int w = page.width(), h = page.height();
            if (y + h >= TUT_VIEW_Y && y <= TUT_VIEW_Y + TUT_VIEW_H) {
                // Each page is centred horizontally and drawn at its own size, one texture pixel
                // per panel pixel.
                int px = TUT_VIEW_X + (TUT_VIEW_W - w) / 2; // centered in the view
                g.m_280398_(page.texture(), px, y, 0, 0f, 0f, w, h, w, h);
            }
            y += h + TUT_PAGE_GAP;
        }
        g.m_280618_();
    }

    // -- Inventory tab ------------------------------------------------------

    // Collected quest items, newest first, filtered by the search query and
    // sorted by the chosen mode (date keeps the newest-first order).
    private List<QuestLogDataPacket.Item> inventoryItems() {
        // Walks ClientQuestLog's list from the end to produce newest first, as the existing
        // comment says, before any sort.
        List<QuestLogDataPacket.Item> all = ClientQuestLog.items();
        List<QuestLogDataPacket.Item> out = new ArrayList<>(all.size());
        String q = searchQuery.toLowerCase(Locale.ROOT);
        for (int i = all.size() - 1; i >= 0; i--) {
            QuestLogDataPacket.Item item = all.get(i);
            if (q.isEmpty() || item.name.toLowerCase(Locale.ROOT).contains(q)
                    || item.description.toLowerCase(Locale.ROOT).contains(q)
                    || item.id.toLowerCase(Locale.ROOT).contains(q)) out.add(item);
        }
        int sort = currentSort();
        // List.sort is stable, so equal names, and with rarity every rare and every plain item,
        // keep their newest-first order.
        if (sort == 0) out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(sortName(a), sortName(b)));
        else if (sort == 1) out.sort((a, b) -> Boolean.compare(b.rare, a.rare)); // rare first
        return out;
    }

    // Sort key without formatting codes
    private static String sortName(QuestLogDataPacket.Item item) {
        // Sorting uses the visible name, so formatting codes do not change the order.
        return ChatFormatting.m_126649_(DialogScreen.legacy(item.name).getString());
    }

    // Sort mode from the client config: name, rarity or date
    private static int currentSort() {
        String key = ClientConfig.QUEST_ITEM_SORT.get();
        // Config value compared case-insensitively; an unknown value falls back to date, index 2.
        for (int i = 0; i < SORT_KEYS.length; i++) if (SORT_KEYS[i].equalsIgnoreCase(key)) return i;
        return 2; // default: date
    }

    private static void setSort(int index) {
        ClientConfig.QUEST_ITEM_SORT.set(SORT_KEYS[index]);
        // Written and saved to the client config, so the chosen order persists across menus.
        ClientConfig.QUEST_ITEM_SORT.save();
    }

    private int sortButtonAt(double pmx, double pmy) {
        for (int i = 0; i < SORT_BTN_X.length; i++) {
            if (pmx >= SORT_BTN_X[i] && pmx < SORT_BTN_X[i] + SORT_BTN_W
                    && pmy >= SORT_BTN_Y && pmy < SORT_BTN_Y + SORT_BTN_H) return i;
        }
        return -1;
    }

    private void renderSortButtons(GuiGraphics g, double pmx, double pmy) {
        int active = currentSort();
        int hover = sortButtonAt(pmx, pmy);
        // Stored for renderInventoryTooltip, which runs later in the same frame.
        hoveredSortButton = hover;
        for (int i = 0; i < SORT_BTN_X.length; i++) {
            // The active sort and the hovered button both show the highlighted cell.
            if (i == active || i == hover) g.m_280163_(MENU_TEXTURE, SORT_BTN_X[i], SORT_BTN_Y,
                    SORT_BTN_HOVER_U[i], SORT_BTN_HOVER_V, SORT_BTN_W, SORT_BTN_H, ATLAS_W, ATLAS_H);
        }
    }

    private int inventoryPages(List<QuestLogDataPacket.Item> items) {
        // Ceiling division with at least one page: 0 items give 1 page, 54 give 1, 55 give 2.
        return Math.max(1, (items.size() + INV_PER_PAGE - 1) / INV_PER_PAGE);
    }

    private void changeInventoryPage(int delta) {
        int pages = inventoryPages(inventoryItems());
        // Clamped, so scrolling past either end does nothing and plays no sound.
        int next = Math.max(0, Math.min(pages - 1, invPage + delta)); // clamped to the existing pages
        if (next == invPage) return;
        playButtonSound();
        invPage = next;
    }

    private QuestLogDataPacket.Item selectedItem() {
        if (selectedItemId == null) return null;
        // Searches the unfiltered item list, so a selected item hidden by the search query still
        // fills the detail card.
        for (QuestLogDataPacket.Item item : ClientQuestLog.items()) if (item.id.equals(selectedItemId)) return item;
        return null;
    }

    /**
     * Arguments are positions on the current page (0..53), not indices into the item list.
     */
    private int invSlotX(int index) { return INV_SLOT_X0 + (index % INV_COLS) * INV_SLOT_DX; }
    private int invSlotY(int index) { return INV_SLOT_Y0 + (index / INV_COLS) * INV_SLOT_DY; }

    private boolean overSlot(double pmx, double pmy, int index) {
        int x = invSlotX(index), y = invSlotY(index);
        // Hit box 3 + 16 + 3 = 22 px square from the slot origin.
        return pmx >= x && pmx < x + INV_ICON_INSET + INV_ICON_SIZE + 3
                && pmy >= y && pmy < y + INV_ICON_INSET + INV_ICON_SIZE + 3;
    }

    private int[] invArrowBounds(int dir) {
        // dir -1 gives the left arrow and +1 the right one, each INV_ARROW_DX from the counter's
        // centre.
        int x = INV_PAGE_CX + dir * INV_ARROW_DX - INV_ARROW_W / 2;
        return new int[]{x, INV_PAGE_Y - 1, INV_ARROW_W, INV_ARROW_H};
    }

    private boolean overArrow(double pmx, double pmy, int dir) {
        int[] b = invArrowBounds(dir);
        return pmx >= b[0] && pmx < b[0] + b[2] && pmy >= b[1] && pmy < b[1] + b[3];
    }

    private void renderInventoryGrid(GuiGraphics g, double pmx, double pmy) {
        // Cleared each frame, so a tooltip never outlives the cursor leaving a slot.
        hoveredItem = null;
        g.m_280163_(MENU_TEXTURE, TUT_BG_X, TUT_BG_Y, INV_BG_U, INV_BG_V, INV_BG_W, INV_BG_H, ATLAS_W, ATLAS_H);
        renderSortButtons(g, pmx, pmy);

        List<QuestLogDataPacket.Item> items = inventoryItems();
        int pages = inventoryPages(items);
        // When filtering or sorting shrinks the list, the view moves to its last page instead of
        // showing an empty one.
        if (invPage >= pages) invPage = pages - 1; // list shrank: stay on the last page
        // Picks the first listed item when the stored id is missing, or null when nothing is
        // listed.
        if (selectedItem() == null) selectedItemId = items.isEmpty() ? null : items.get(0).id; // nothing selected yet: first item

        // Items for the page start at invPage * 54; page 1 holds items 54 through 107.
        int start = invPage * INV_PER_PAGE;
        for (int slot = 0; slot < INV_PER_PAGE; slot++) {
            int index = start + slot;
            if (index >= items.size()) break;
            QuestLogDataPacket.Item item = items.get(index);
            int x = invSlotX(slot), y = invSlotY(slot);
            boolean hover = overSlot(pmx, pmy, slot);
            boolean selected = item.id.equals(selectedItemId);
            // Rare items always get a frame; plain ones get one only when selected or hovered.
            if (item.rare) { // rare frame, brighter when selected or hovered
                g.m_280163_(MENU_TEXTURE, x + INV_SLOT_HL_DX, y + INV_SLOT_HL_DY,
                        selected || hover ? INV_SLOT_RARE_HL_U : INV_SLOT_RARE_U, INV_SLOT_HL_V, INV_SLOT_HL_W, INV_SLOT_HL_H, ATLAS_W, ATLAS_H);
            } else if (selected || hover) { // plain highlight
                g.m_280163_(MENU_TEXTURE, x + INV_SLOT_HL_DX, y + INV_SLOT_HL_DY, INV_SLOT_HL_U,
                        INV_SLOT_HL_V, INV_SLOT_HL_W, INV_SLOT_HL_H, ATLAS_W, ATLAS_H);
            }
            // Icon via the quest item icon cache, same as the rewards row
            QuestItemIconCache.draw(g, item.id, item.texture,
                    x + INV_ICON_INSET, y + INV_ICON_INSET, INV_ICON_SIZE);
            if (item.count > 1) {
                String count = String.valueOf(item.count);
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 200);
                g.m_280056_(f_96547_, count,
                        x + INV_ICON_INSET + INV_ICON_SIZE - f_96547_.m_92895_(count) + 1,
                        y + INV_ICON_INSET + INV_ICON_SIZE - 7, 0xFFFFFF, true);
                g.m_280168_().m_85849_();
            }
            if (hover) hoveredItem = item;
        }

        // The counter and both arrows appear only with more than one page; clickInventory applies
        // the same test.
        if (pages > 1) {
            String label = (invPage + 1) + " / " + pages;
            drawShadowed(g, label, INV_PAGE_CX - f_96547_.m_92895_(label) / 2, INV_PAGE_Y, TEXT_COLOR);
            renderArrow(g, pmx, pmy, -1, invPage > 0);
            renderArrow(g, pmx, pmy, 1, invPage < pages - 1);
        }
    }

    private void renderArrow(GuiGraphics g, double pmx, double pmy, int dir, boolean enabled) {
        String glyph = dir < 0 ? "<" : ">";
        int[] b = invArrowBounds(dir);
        // An arrow at the first or last page keeps the plain colour even under the cursor.
        int color = !enabled ? TEXT_COLOR : overArrow(pmx, pmy, dir) ? CAT_HOVER_COLOR : TEXT_COLOR; // disabled arrows never highlight
        drawShadowed(g, glyph, b[0] + (b[2] - f_96547_.m_92895_(glyph)) / 2, INV_PAGE_Y, color);
    }

    // Detail card at (INV_PANEL_X, INV_PANEL_Y): item icon, name and
    // description, or an empty-state hint.
    private void renderInventoryDetail(GuiGraphics g) {
        // The card backdrop is drawn even when no item is shown.
        g.m_280163_(MENU_TEXTURE, INV_PANEL_X, INV_PANEL_Y, INV_PANEL_U, INV_PANEL_V, INV_PANEL_W, INV_PANEL_H, ATLAS_W, ATLAS_H);
        QuestLogDataPacket.Item item = selectedItem();
        if (item == null) { // centered hint when nothing is selected
            // Tells an empty collection apart from a collection where nothing is selected.
            String text = ClientQuestLog.items().isEmpty() ? "No quest items yet" : "No item selected";
            drawCenteredBlock(g, f_96547_.m_92923_(Component.m_237113_(text), INV_DETAIL_DESC_W), INV_EMPTY_COLOR);
            return;
        }
        QuestItemIconCache.draw(g, item.id, item.texture, INV_DETAIL_ICON_X, INV_DETAIL_ICON_Y, INV_DETAIL_ICON_SIZE);
        // Count is appended for stacks above 1, then the whole name is ellipsized to 93 px and
        // centred in the 95 px field.
        String name = item.count > 1 ? item.name + " x" + item.count : item.name;
        name = ellipsize(name, INV_DETAIL_NAME_W - 2);
        int nameX = INV_DETAIL_NAME_X + (INV_DETAIL_NAME_W - f_96547_.m_92895_(name)) / 2;
        int nameY = INV_DETAIL_NAME_Y + 3;
        g.m_280056_(f_96547_, name, nameX, nameY, item.nameColor, false);
        drawCenteredBlock(g, f_96547_.m_92923_(DialogScreen.legacy(item.description), INV_DETAIL_DESC_W), INV_DETAIL_DESC_COLOR);
    }

    private void drawCenteredBlock(GuiGraphics g, List<FormattedCharSequence> lines, int color) {
        // 85 / 10 = 8 lines at most; any extra wrapped lines are not drawn.
        int maxLines = Math.max(1, INV_DETAIL_DESC_H / LINE_STEP);
        int shown = Math.min(lines.size(), maxLines);
        // Centres the shown lines vertically: three lines start at 141 + (85 - 30) / 2 + 1 = 169.
        int y = INV_DETAIL_DESC_Y + (INV_DETAIL_DESC_H - shown * LINE_STEP) / 2 + 1;
        for (int i = 0; i < shown; i++) {
            FormattedCharSequence line = lines.get(i);
            // Each line is centred horizontally within the 99 px block on its own width.
            int x = INV_DETAIL_DESC_X + (INV_DETAIL_DESC_W - f_96547_.m_92724_(line)) / 2;
            g.m_280649_(f_96547_, line, x, y, color, false);
            y += LINE_STEP;
        }
    }

    private void renderInventoryTooltip(GuiGraphics g, double pmx, double pmy) {
        // The sort-button label is shown only when no grid slot is hovered.
        if (hoveredSortButton >= 0 && hoveredItem == null) {
            g.m_280557_(f_96547_, Component.m_237113_(SORT_LABELS[hoveredSortButton]), (int) pmx, (int) pmy);
            return;
        }
        if (hoveredItem == null) return;
        g.m_280557_(f_96547_, Component.m_237113_(hoveredItem.name).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(INV_TOOLTIP_COLOR))), (int) pmx, (int) pmy);
    }

    // Sort buttons, page arrows and item slots of the inventory tab
    private boolean clickInventory(double pmx, double pmy) {
        // Sort buttons come first; a click on the active sort is consumed without any change.
        int sortButton = sortButtonAt(pmx, pmy);
        if (sortButton >= 0) {
            if (sortButton != currentSort()) {
                setSort(sortButton);
                // A new sort order returns to the first page.
                invPage = 0;
                playButtonSound();
            }
            return true;
        }
        List<QuestLogDataPacket.Item> items = inventoryItems();
        int pages = inventoryPages(items);
        // Arrows only react when they are drawn, that is with more than one page.
        if (pages > 1) {
            if (overArrow(pmx, pmy, -1)) { changeInventoryPage(-1); return true; }
            if (overArrow(pmx, pmy, 1)) { changeInventoryPage(1); return true; }
        }
        int start = invPage * INV_PER_PAGE;
        for (int slot = 0; slot < INV_PER_PAGE; slot++) {
            int index = start + slot;
            if (index >= items.size()) break;
            if (overSlot(pmx, pmy, slot)) {
                QuestLogDataPacket.Item item = items.get(index);
                // Re-clicking the selected item keeps it selected but plays no sound.
                if (!item.id.equals(selectedItemId)) playSelectionSound();
                selectedItemId = item.id;
                return true;
            }
        }
        return false;
    }

    /**
     * Only the tooltip is drawn here; the click that flips the scale is handled in the mouse-click
     * handler.
     */
    private void renderScaleButton(GuiGraphics g, double pmx, double pmy) {
        int[] sb = scaleButtonBounds();
        boolean hover = pmx >= sb[0] && pmx < sb[0] + sb[2] && pmy >= sb[1] && pmy < sb[1] + sb[3];
        if (hover) {
            g.m_280557_(f_96547_, Component.m_237113_("Switch to scale " + (forcedScale == 3 ? 2 : 3)), (int) pmx, (int) pmy);
        }
    }

    // Objective text with its progress appended when the target is above 1
    private List<FormattedCharSequence> objectiveLines(QuestLogDataPacket.Entry quest, int index) {
        // Progress is appended only for targets above 1: a target of 5 at progress 2 reads
        // "(2/5)", a single-step objective shows plain text.
        int target = quest.objectiveTargets.get(index);
        String text = quest.objectiveTexts.get(index);
        if (target > 1) text = text + " (" + quest.objectiveProgress.get(index) + "/" + target + ")";
        // Wrapped to DETAIL_W - 16 = 264 px; renderDetails and clickObjective both call this so
        // drawing and hit testing share one layout.
        return f_96547_.m_92923_(Component.m_237113_(text), DETAIL_W - 16);
    }

    // Only creative players may toggle objectives
    private boolean editableObjectives() {
        // Read through the global client instance, so it works even where the screen's own client
        // field would be empty.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_7500_();
    }

    // Clicking an objective's checkbox asks the server to flip it
    private boolean clickObjective(double pmx, double pmy) {
        // Consumes the click only for creative players, on the checkbox column of a selected
        // quest.
        if (!editableObjectives()) return false;
        QuestLogDataPacket.Entry quest = selectedQuest();
        if (quest == null) return false;
        if (pmx < OBJ_X || pmx >= OBJ_X + CHECKBOX_W) return false;
        int oy = OBJ_Y;
        for (int i = 0; i < quest.objectiveTexts.size() && oy < OBJ_BOTTOM; i++) {
            // Block height of this objective in the same layout as renderDetails: wrapped lines
            // times LINE_STEP, hit box shifted up 1 px.
            int height = objectiveLines(quest, i).size() * LINE_STEP;
            if (pmy >= oy - 1 && pmy < oy + height - 1) {
                boolean done = quest.objectiveProgress.get(i) >= quest.objectiveTargets.get(i);
                // Maps the shown position to the index sent to the server; with no mapping for
                // this position the position itself is used.
                int index = i < quest.objectiveIndices.size() ? quest.objectiveIndices.get(i) : i;
                // Requests the opposite state: a done objective is sent as not done.
                ModNetwork.CHANNEL.sendToServer(new SetObjectivePacket(quest.questId, index, !done));
                return true;
            }
            oy += height;
        }
        return false;
    }

    // A click anywhere in the tutorial list is consumed; rows select their tutorial
    private boolean clickTutorialRow(double pmx, double pmy) {
        // Clicks outside the row column or the list window fall through to later handlers.
        if (pmx < CAT_X || pmx >= CAT_X + TUT_ROW_W) return false;
        if (pmy < listY() || pmy >= listY() + listH()) return false;
        // Rows are walked from the scrolled list top, 22 px apart as drawn.
        int y = listY() - Math.round(listScroll);
        for (String key : tutorialKeys()) {
            if (pmy >= y && pmy < y + TUT_ROW_H) {
                if (!key.equals(selectedTutorial)) playSelectionSound();
                selectTutorial(key);
                return true;
            }
            y += TUT_ROW_H + TUT_ROW_GAP;
        }
        // A click in the gaps between rows or below the last row is still consumed.
        return true;
    }

    private boolean overSearch(double pmx, double pmy) {
        return pmx >= SEARCH_X && pmx < SEARCH_X + SEARCH_W && pmy >= SEARCH_Y && pmy < SEARCH_Y + SEARCH_H;
    }

    /**
     * Right-clicking the search box clears and focuses it; other non-left buttons go to the base
     * class.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 1 && overSearch(panelX(mouseX), panelY(mouseY))) { // right click clears and focuses the search
            setSearch("");
            searchFocused = true;
            return true;
        }
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        double pmx = panelX(mouseX), pmy = panelY(mouseY);
        // Any left click outside the search box removes its focus.
        searchFocused = overSearch(pmx, pmy);
        if (searchFocused) return true;
        // Handlers run in this order and the first to consume the click wins: tab bodies,
        // objectives, scale button, tabs, reward slots, scrollbar, then list rows.
        if (currentTab == TAB_TUTORIALS && clickTutorialRow(pmx, pmy)) return true;
        if (currentTab == TAB_INVENTORY && clickInventory(pmx, pmy)) return true;
        if (currentTab == 0 && clickModeButton(pmx, pmy)) return true;
        if (clickObjective(pmx, pmy)) return true;

        int[] sb = scaleButtonBounds();
        if (pmx >= sb[0] && pmx < sb[0] + sb[2] && pmy >= sb[1] && pmy < sb[1] + sb[3]) {
            playButtonSound();
            // Flips between 2 and 3 and rebuilds the transform at once, so hit tests before the
            // next frame use the new scale.
            forcedScale = forcedScale == 3 ? 2 : 3;
            updateTransform();
            return true;
        }
        // Clicking the tab already shown still runs switchTab and resets its scroll and selection.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            int x = tabX(i);
            if (pmx >= x && pmx < x + tabWidth(i) && pmy >= TAB_Y && pmy < TAB_Y + TAB_H) {
                playButtonSound();
                switchTab(i);
                return true;
            }
        }

        // Reward slots: locked until completed, denied when the inventory is full
        QuestLogDataPacket.Entry clickQuest = selectedQuest();
        // Only reachable with a selected quest; switchTab clears the selection, so on other tabs
        // this block is skipped.
        if (clickQuest != null) {
            for (int i = 0; i < clickQuest.rewardItems.size(); i++) {
                int x = SLOT_X + i * SLOT_STEP;
                if (pmx >= x && pmx < x + SLOT_SIZE && pmy >= SLOT_Y && pmy < SLOT_Y + SLOT_SIZE) {
                    // Slots of an unfinished quest are only flagged as locked in ClientQuestLog;
                    // nothing is sent.
                    if (!clickQuest.completed) {
                        ClientQuestLog.markLocked(clickQuest.questId, i);
                        return true;
                    }
                    // Clicks on claimed slots are consumed without effect.
                    boolean claimed = i < clickQuest.rewardClaimed.size() && clickQuest.rewardClaimed.get(i);
                    if (!claimed) {
                        // Only the clicked stack is checked, not the other rewards; a refusal
                        // flags this slot as denied instead of sending.
                        if (!clientHasSpace(clickQuest.rewardItems.get(i), clickQuest.rewardCounts.get(i))) {
                            ClientQuestLog.markDenied(clickQuest.questId, i);
                        } else {
                            playRewardSound();
                            ModNetwork.CHANNEL.sendToServer(new ClaimQuestRewardPacket(clickQuest.questId, i));
                        }
                    }
                    return true;
                }
            }
            // The XP tile is tested only while unclaimed and has no space check; clicks on a
            // claimed XP tile fall through.
            if (clickQuest.rewardXp > 0 && !clickQuest.xpClaimed) {
                int xpX = xpSlotX(clickQuest);
                if (pmx >= xpX && pmx < xpX + SLOT_SIZE && pmy >= SLOT_Y && pmy < SLOT_Y + SLOT_SIZE) {
                    if (!clickQuest.completed) {
                        ClientQuestLog.markLocked(clickQuest.questId, -1);
                        return true;
                    }
                    playRewardSound();
                    ModNetwork.CHANNEL.sendToServer(new ClaimQuestRewardPacket(clickQuest.questId, -1));
                    return true;
                }
            }
        }

        // Scrollbar: grab the bar, or jump to the clicked track position
        int clickMax = tabMaxScroll();
        // Track hit column is 8 px wide from BAR_X and only active when there is something to
        // scroll.
        if (clickMax > 0 && pmx >= BAR_X && pmx < BAR_X + 8) {
            // Recomputes the thumb position as drawn, so grabbing matches what is on screen.
            int barY = barTop() + Math.round((BAR_BOTTOM - barTop()) * (listScroll / clickMax));
            if (pmy >= barY && pmy < barY + BAR_H) {
                draggingBar = true;
                // Grip offset keeps the thumb at the same spot under the cursor while dragging.
                barDragGrip = pmy - barY;
                return true;
            }
            if (pmy >= barTop() && pmy < BAR_BOTTOM + BAR_H) {
                // Centres the thumb on the click: on the Quests tab, y 200 gives (200 - 121 -
                // 16.5) / 152, about 0.41, so with 300 px to scroll the target becomes about 123.
                float ratio = (float) (pmy - barTop() - BAR_H / 2.0) / (BAR_BOTTOM - barTop());
                scrollTarget = Math.max(0f, Math.min(clickMax, ratio * clickMax));
                return true;
            }
        }

        // List rows: headers toggle their category, gifts claim all, quests select
        if (pmx >= CAT_X && pmx < CAT_X + CAT_W && pmy >= listY() && pmy < listY() + listH()) {
            // Walks rows from the scrolled top using rowHeight, as renderList draws them.
            int y = listY() - Math.round(listScroll);
            for (ListRow row : buildRows()) {
                int h = rowHeight(row);
                if (pmy >= y && pmy < y + h) {
                    if (row.isCategory()) {
                        String key = listKey() + row.category();
                        // Toggles collapse: remove returns false when the key was absent, and then
                        // it is added.
                        if (!collapsedCategories.remove(key)) collapsedCategories.add(key);
                        playSelectionSound();
                    } else if (row.quest().rewardsPending && overGift(pmx, pmy, y)) {
                        // The gift claims everything only when the click lands on the icon; clicks
                        // elsewhere on that row select the quest.
                        claimAll(row.quest());
                    } else {
                        if (!row.quest().questId.equals(selectedQuestId)) playSelectionSound();
                        selectedQuestId = row.quest().questId;
                        lastQuestId = selectedQuestId;
                        markRead(row.quest());
                    }
                    return true;
                }
                y += h;
            }
            // Clicks in the list window below the last row are consumed too.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        // While dragging, the thumb top follows the cursor minus the grip and maps back to a
        // scroll offset on the current tab's track.
        if (draggingBar) {
            int max = tabMaxScroll();
            if (max > 0) {
                double barY = panelY(mouseY) - barDragGrip;
                // Inverse of the bar formula: a thumb top of 197 on the Quests tab gives (197 -
                // 121) / 152 = 0.5 of the range.
                float ratio = (float) ((barY - barTop()) / (BAR_BOTTOM - barTop()));
                scrollTarget = Math.max(0f, Math.min(max, ratio * max));
                // Both values are set, so the list follows the thumb directly without easing.
                listScroll = scrollTarget; // dragging jumps without easing
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    /**
     * Release only ends a drag; the scroll position stays where the drag left it.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingBar) {
            draggingBar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double pmx = panelX(mouseX), pmy = panelY(mouseY);
        // The wheel test uses the full list window, wider than the row column used for clicks.
        if (pmx >= LIST_X && pmx < LIST_X + LIST_W && pmy >= listY() && pmy < listY() + listH()) {
            int max = tabMaxScroll();
            // A wheel step of +1, upward, subtracts 24 px from the target, toward the top.
            scrollTarget = Math.max(0f, Math.min(max, scrollTarget - (float) delta * SCROLL_STEP));
            return true;
        }
        // Over the right-hand view the wheel scrolls tutorial pages or flips inventory pages,
        // depending on the tab.
        boolean overPage = pmx >= TUT_VIEW_X && pmx < TUT_VIEW_X + TUT_VIEW_W && pmy >= TUT_VIEW_Y && pmy < TUT_VIEW_Y + TUT_VIEW_H;
        if (currentTab == TAB_TUTORIALS && overPage) {
            pageTarget = Math.max(0f, Math.min(pageMaxScroll(), pageTarget - (float) delta * SCROLL_STEP));
            return true;
        }
        if (currentTab == TAB_INVENTORY && overPage) {
            // Wheel down (negative delta) goes to the next page and wheel up to the previous one,
            // one page per notch.
            changeInventoryPage(delta < 0 ? 1 : -1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        // A stored return screen wins and is cleared before switching, so it is used only once.
        if (returnScreen != null && f_96541_ != null) {
            Screen back = returnScreen;
            returnScreen = null;
            f_96541_.m_91152_(back);
            return;
        }
        // Otherwise a menu opened from the inventory reopens a fresh inventory screen for the
        // player.
        if (returnToInventory && f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.m_91152_(new InventoryScreen(f_96541_.f_91074_));
            return;
        }
        // Default close when neither return path applies.
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}

package com.quadavik.legendarynpc.client.screen;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.BoardDefinition;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.network.DeleteNpcPacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenBoardPacket;
import com.quadavik.legendarynpc.network.RequestNpcJsonPacket;
import com.quadavik.legendarynpc.network.SaveBoardsPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class NpcEditorScreen extends Screen
{
    private static final Gson GSON = new Gson();

    private enum NpcView { PRESETS, PROPERTIES, ATTRIBUTES, CREATE, TRIGGERS }

    private int panelWidth;
    private int panelHeight;
    private final int entityId;
    private final String definitionId;
    private final String editingId;

    /** Preset names shown in the presets view. */
    private final List<String> presets;

    private NpcView npcView = NpcView.PRESETS;

    /** Boards JSON last saved from this editor, and the NPC it was saved for. */
    private static String pendingBoardsJson = null;
    private static String pendingBoardsFor = null;

    /** Mutable boards tree; the editor's fields are written back into it before saving. */
    private String rawBoardsJson = null;
    private JsonObject boardsRoot = null;

    /** Selected board ID (focused board for editing). */
    private String selectedBoard = null;

    /** Presets view widgets. */
    private EditBox presetSearchBox = null;
    private String presetQuery = "";
    private float presetScroll = 0f;

    private float categoryScroll = 0f;
    private final List<Button> presetButtons = new ArrayList<>();
    private final List<String> presetButtonIds = new ArrayList<>();
    private final List<Button> presetPlusButtons = new ArrayList<>();
    private long deleteEntityArmedUntil = 0;

    /** Preset -> category map; drives the category column. */
    private final Map<String, String> presetCategories = new HashMap<>();
    private final List<Button> categoryButtons = new ArrayList<>();
    private String selectedCategory = "ALL";

    private String npcPreviewId = null;

    // ── Presets-view gear browser ──
    private EditBox gearSearchBox = null;
    private float gearScroll = 0f;
    private String gearQuery = "";
    private final List<ItemStack> gearResults = new ArrayList<>();
    private static List<ItemStack> allGearItems = null;

    private ItemStack draggedGearStack = ItemStack.f_41583_;

    private String gearOverrideDef = null;
    private final String[] gearOverrides = new String[6];

    /** Paper-doll slots in display order. */
    private static final String[] GEAR_SLOT_KEYS = {
            "main_hand", "off_hand", "helmet", "chestplate", "leggings", "boots"
    };
    private static final EquipmentSlot[] GEAR_SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD,
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private int panelLeft, panelTop, bodyTop;

    /** BoardScreen used as a live preview inside the boards editor (created on demand). */
    private BoardScreen boardPreview = null;
    private int boardPreviewScroll = 0;

    private long savedFlashUntil = 0;

    /** Display-index -> original trade index mapping for the current preview. */
    private final List<Integer> previewTradeOrder = new ArrayList<>();

    /** @return the original trade index that display slot {@code displayIndex} edits. */
    private int tradeIndexFromPreview(int displayIndex)
    {
        // Negative display slots map to -1. Slots past the recorded order, or recorded as a
        // negative source index, fall back to their own index. With an order of [2, 0, 1], display
        // slot 1 edits trade 0.
        if (displayIndex < 0) return -1;
        if (displayIndex >= previewTradeOrder.size()) return displayIndex;
        int mapped = previewTradeOrder.get(displayIndex);
        return mapped < 0 ? displayIndex : mapped;
    }

    /** Rebuild/refresh the preview BoardScreen from the editor's current board fields. */
    private void buildBoardPreview()
    {
        // The scroll row is read from the old preview before the field is cleared, so a rebuild
        // keeps the user's place. Clearing first means every early return below leaves no stale
        // preview behind.
        normalizeTradeCosts();
        int keepScroll = boardPreview == null ? boardPreviewScroll : boardPreview.getScrollRow();
        boardPreviewScroll = keepScroll;
        boardPreview = null;

        if (selectedBoard == null || boardPreviewBounds() == null)
        {
            return;
        }

        BoardDefinition def;
        try
        {
            // A board that fails to parse is logged and leaves the preview null; the editor itself
            // keeps working.
            def = GSON.fromJson(board(selectedBoard), BoardDefinition.class);
        }
        catch (Exception e)
        {
            LegendaryNPC.LOG.warn("Board '{}' on NPC '{}' could not be parsed, preview disabled: {}",
                selectedBoard, editingId, e.toString());
            return;
        }
        if (def == null)
        {
            LegendaryNPC.LOG.warn("Board '{}' on NPC '{}' parsed to nothing, preview disabled", selectedBoard, editingId);
            return;
        }
        // A leveled board previews at its start level.
        int maxLevel = Math.max(1, def.maxLevel());
        int previewLevel = Math.min(maxLevel, Math.max(1, def.start_level));

        List<OpenBoardPacket.TradeView> views = new ArrayList<>();
        previewTradeOrder.clear();
        for (BoardDefinition.ResolvedTrade rt : def.resolvedTrades())
        {
            // Entries are added in the same order as views, so display slot i maps back to its
            // source trade through previewTradeOrder.get(i).
            previewTradeOrder.add(rt.sourceIndex);
            // A trade is locked until its tier level is reached.
            boolean locked = def.isLeveled() && rt.unlockLevel > previewLevel;
            // A negative maxSells is shown as 0 stock.
            int stockMax = Math.max(0, rt.maxSells);
            views.add(new OpenBoardPacket.TradeView(
                rt.cost, rt.result, locked, false, rt.unlockLevel, rt.xp, 1.0f,
                stockMax, stockMax)); // preview: stock shown full
        }

        // The XP needed is clamped so it is never negative.
        int xpNeeded = Math.max(0, def.xpForLevelUp(previewLevel));
        // A blank title falls back to the board id, a null message to "" and a null color to
        // "red". Progress starts at 0, and the board counts as maxed when the preview level has
        // reached maxLevel.
        OpenBoardPacket pkt = new OpenBoardPacket(
            editingId,
            def.title == null || def.title.isBlank() ? selectedBoard : def.title,
            def.message == null ? "" : def.message,
            def.color == null ? "red" : def.color,
            def.isLeveled(),
            previewLevel,
            0f,
            previewLevel >= maxLevel,
            maxLevel,
            0, xpNeeded, 0, 0,
            views);

        int[] pv = boardPreviewBounds();
        if (pv == null)
        {
            return;
        }

        boardPreview = new BoardScreen(pkt);
        boardPreview.setPreviewMode(true);
        boardPreview.m_6575_(Minecraft.m_91087_(), pv[0] * 2 + 272, pv[1] * 2 + 216);
        // The scroll row saved at the top is reapplied so that edits do not jump the preview back
        // to the first row.
        boardPreview.setScrollRow(keepScroll);
    }

    /** Render the board this NPC would show a player. */
    private void renderBoardPreview(GuiGraphics g, int mouseX, int mouseY, float partialTick)
    {
        int[] pv = boardPreviewBounds();
        if (pv == null || boardPreview == null)
        {
            return;
        }
        g.m_280056_(f_96547_, "Preview", pv[0], pv[1] - 11, 0x9A9AA5, false);
        // The preview only sees the cursor while it is inside the preview and no trade popup is open.
        boolean inside = !tradePopupOpen() && mouseX >= pv[0] && mouseX < pv[0] + pv[2] && mouseY >= pv[1] && mouseY < pv[1] + pv[3];
        boardPreview.m_88315_(g, inside ? mouseX : -1, inside ? mouseY : -1, partialTick);
    }

    /** Write the editor's fields into the tree and send the whole file to the server. */
    private void saveBoards()
    {
        // Fields are captured before the null check so that the tree holds the latest edits
        // whenever it exists.
        captureBoardFields();
        if (boardsRoot == null) return;
        rawBoardsJson = GSON.toJson(boardsRoot);
        // These fields are static, so the saved JSON and its NPC id outlive this screen instance.
        pendingBoardsFor = editingId;
        pendingBoardsJson = rawBoardsJson;
        ModNetwork.CHANNEL.sendToServer(new SaveBoardsPacket(editingId, rawBoardsJson));
        savedFlashUntil = Util.m_137550_() + 1200;
        m_232761_();
    }

    // ================= Presets view =================
    // Framed layout: a category column that scrolls on its own and two preset columns
    // that scroll together, with the gear browser to their right.

    private void initPresetView()
    {
        presetButtons.clear(); presetButtonIds.clear(); presetPlusButtons.clear();
        categoryButtons.clear();
        int x0 = panelLeft + 8, colW = presetColumnWidth();

        // Search across the whole preset list; scrolling is per-column below.
        presetSearchBox = new EditBox(f_96547_, x0, bodyTop + 6, colW * 3 + 12 - 26, 16, Component.m_237113_("Search NPCs"));
        presetSearchBox.m_257771_(Component.m_237113_("Search NPCs..."));
        presetSearchBox.m_94199_(64);
        presetSearchBox.m_94144_(presetQuery);
        // Any change to the query resets the scroll to 0, so the filtered list starts at its top.
        presetSearchBox.m_94151_(q -> { presetQuery = q; presetScroll = 0; refreshPresetList(); });
        m_142416_(presetSearchBox);
        m_142416_(Button.m_253074_(Component.m_237113_("x"), b -> presetSearchBox.m_94144_(""))
            .m_252987_(x0 + colW * 3 + 12 - 22, bodyTop + 6, 16, 16).m_253136_());

        buildPresetButtons();

        // Bottom nav — the way into the other views.
        int navY = panelTop + panelHeight - 22;
        m_142416_(Button.m_253074_(Component.m_237113_("Create NPC template"),
            b -> { npcView = NpcView.CREATE; m_232761_(); })
            .m_252987_(panelLeft + 8, navY, 130, 18).m_253136_());
        // The remove button appears only when the editor is bound to an entity (entityId >= 0).
        if (entityId >= 0)
        {
            // Two-click confirm: a stray click must not delete the NPC the editor has open.
            Button removeBtn = (Button) m_142416_(Button.m_253074_(
                Component.m_237113_(System.currentTimeMillis() < deleteEntityArmedUntil ? "Confirm remove" : "Remove NPC")
                    .m_130940_(ChatFormatting.RED), b -> {
                if (System.currentTimeMillis() < deleteEntityArmedUntil)
                {
                    ModNetwork.CHANNEL.sendToServer(new DeleteNpcPacket(entityId));
                    m_7379_();
                }
                else
                {
                    // Arming lasts 4000 ms. A click after that window arms it again instead of
                    // deleting.
                    deleteEntityArmedUntil = System.currentTimeMillis() + 4000;
                    m_232761_(); // re-init so the button shows its armed state
                }
            })
            .m_252987_(panelLeft + 8 + 136, navY, 100, 18).m_253136_());
            removeBtn.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "Removes this NPC entity from the world. The profile and its files are kept.")));
        }

        // ── Dedicated gear panel (right of the lists) ──

        // Gear search + browser (right side).
        int[] gb = gearBrowserBounds();
        if (gb != null)
        {
            gearSearchBox = new EditBox(f_96547_, gb[0], gb[1], gb[2], 14, Component.m_237113_("Search gear"));
            gearSearchBox.m_257771_(Component.m_237113_("Search gear..."));
            gearSearchBox.m_94199_(64);
            gearSearchBox.m_94144_(gearQuery);
            gearSearchBox.m_94151_(q -> { gearQuery = q; gearScroll = 0f; refreshGearResults(); });
            m_142416_(gearSearchBox);
        }
        else
        {
            // Null when there is no room for the browser; callers must check for it.
            gearSearchBox = null;
        }
        refreshGearResults();
    }

    /** Height of the preview box above the gear browser, capped at 210. */
    private int previewBoxHeight()
    {
        // The preview box takes the list height minus the 94-high browser and a 10 gap. A list
        // height of 300 gives min(210, 196) = 196.
        return Math.min(210, presetListViewHeight() - 94 - 10);
    }

    /** Gear-browser bounds {x, y, w, h} under the preview box, or null if too short. */
    private int[] gearBrowserBounds()
    {
        int y0 = bodyTop + 8;
        int listRight = presetListRight();
        int prevLeft = listRight + 14;
        // The preview width is also limited by the space left between the lists and the panel's
        // right edge.
        int prevW = Math.min(presetPreviewWidth(), panelLeft + panelWidth - 8 - prevLeft);
        int prevH = previewBoxHeight();
        if (prevW < 60 || prevH < 60) return null;
        int gridTop = y0 + prevH + 6;
        // The browser (search row plus grid) needs 94px above the nav bar.
        if (gridTop + 94 > panelTop + panelHeight - 26) return null;
        int gridH = 94;
        return new int[] { prevLeft, gridTop, prevW, gridH };
    }

    /** Rebuild the filtered ItemStack list for the browser. */
    private void refreshGearResults()
    {
        // The full item list is built once and kept in a static field for every later screen; only
        // the filtered results are rebuilt.
        if (allGearItems == null)
        {
            allGearItems = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS)
            {
                if (item == Items.f_41852_) continue;
                allGearItems.add(new ItemStack(item));
            }
        }
        gearResults.clear();
        // The query matches either the display name or the registry id. Both sides of the match
        // are lower case.
        String q = gearQuery.toLowerCase(Locale.ROOT).trim();
        for (ItemStack stack : allGearItems)
        {
            if (!q.isEmpty() && !stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(q)
                && !String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())).contains(q)) continue;
            gearResults.add(stack);
        }
    }

    /** Draw the searchable gear browser grid under its search box. */
    private void renderGearBrowser(GuiGraphics g, int mouseX, int mouseY)
    {
        int[] gb = gearBrowserBounds();
        if (gb == null) return;
        // The top 18 of the bounds belong to the search box (14 high plus a 4 gap), so a 94-high
        // browser leaves a 76-high grid.
        int gx = gb[0], gy = gb[1] + 18, gw = gb[2], gh = gb[3] - 18;
        if (gh < 20) return;
        g.m_280509_(gx, gy, gx + gw, gy + gh, 0x60000000);

        // A 200-wide grid fits (200 - 4) / 18 = 10 columns. With 100 results that is 10 rows, and
        // maxScroll = 180 - 76 + 4 = 108.
        int cols = Math.max(1, (gw - 4) / 18);
        int rows = (gearResults.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, rows * 18 - gh + 4);
        gearScroll = Math.max(0, Math.min(maxScroll, gearScroll));

        ItemStack hovered = ItemStack.f_41583_;
        g.m_280588_(gx, gy, gx + gw, gy + gh);
        for (int i = 0; i < gearResults.size(); i++)
        {
            int ix = gx + 2 + (i % cols) * 18;
            int iy = gy + 2 + (i / cols) * 18 - Math.round(gearScroll);
            // Icons entirely outside the grid are skipped.
            if (iy + 16 < gy || iy > gy + gh) continue;
            ItemStack stack = gearResults.get(i);
            // Hover also requires the mouse to be inside the grid, so a partly clipped icon cannot
            // be hovered through its hidden part.
            boolean hover = mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16 && mouseY >= gy && mouseY < gy + gh;
            if (hover) { g.m_280509_(ix - 1, iy - 1, ix + 17, iy + 17, 0x8033334F); hovered = stack; }
            g.m_280480_(stack, ix, iy);
        }
        g.m_280618_();

        if (maxScroll > 0)
        {
            // The bar height follows the visible fraction of the content, with a minimum of 8.
            // With gh 76 and 10 rows: 76 * 76 / 180 = 32.
            int barH = Math.max(8, gh * gh / (rows * 18));
            int barY = gy + Math.round((gh - barH) * (gearScroll / maxScroll));
            g.m_280509_(gx + gw - 2, barY, gx + gw, barY + barH, 0xFF555577);
        }
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    /** Preview width: ~30% of the panel, capped at 200. */
    private int presetPreviewWidth()
    {
        // A panel 400 wide gives 120; from about 667 upward the width stays at 200.
        return Math.min(200, panelWidth * 3 / 10);
    }

    private int presetColumnWidth()
    {
        // Three columns share the width left of the preview, with 6 gaps between them. A panel 600
        // wide gives listW 390 and colW min(170, 126) = 126.
        int listW = panelWidth - 16 - presetPreviewWidth() - 14;
        return Math.min(170, (listW - 12) / 3);
    }

    private int presetListRight()
    {
        int x0 = panelLeft + 8, colW = presetColumnWidth();
        return x0 + colW * 3 + 12;
    }

    private List<String> presetCategoryList()
    {
        // Categories are sorted ignoring case, and names that differ only in case collapse into
        // one entry. "ALL" always comes first.
        TreeSet<String> cats = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String cat : presetCategories.values())
        {
            if (cat != null && !cat.isEmpty()) cats.add(cat);
        }
        List<String> out = new ArrayList<>();
        out.add("ALL");
        out.addAll(cats);
        return out;
    }

    private void buildPresetButtons()
    {
        int x0 = panelLeft + 8, colW = presetColumnWidth();

        // Category column.
        List<String> cats = presetCategoryList();
        // If the selected category no longer exists, the selection falls back to "ALL".
        if (!cats.contains(selectedCategory)) selectedCategory = "ALL";
        for (String cat : cats)
        {
            // Buttons are created at y 0; layoutPresetButtons positions them.
            Button button = (Button) m_142416_(Button.m_253074_(Component.m_237113_(cat), b -> {
                selectedCategory = cat;
                presetScroll = 0;
                refreshPresetList();
            }).m_252987_(x0, 0, colW, 20).m_253136_());
            if (cat.equals(selectedCategory)) button.f_93623_ = false;
            categoryButtons.add(button);
        }

        // Two alternating preset columns.
        List<String> shown = filteredPresets();
        for (int i = 0; i < shown.size(); i++)
        {
            String preset = shown.get(i);
            // Preset i goes to column i % 2 and row i / 2. With colW 126, the columns start at x0
            // + 132 and x0 + 264.
            int cellX = x0 + colW + 6 + (i % 2) * (colW + 6);
            // This button is 26 narrower than the column, leaving room for the 20-wide "+" placed
            // 22 in from the column's right side.
            Button button = (Button) m_142416_(Button.m_253074_(Component.m_237113_(preset), b -> switchPreset(preset))
                .m_252987_(cellX, 0, colW - 26, 20).m_253136_());
            if (preset.equals(definitionId)) button.f_93623_ = false; // already open in editor

            presetButtons.add(button);
            presetButtonIds.add(preset);

            // "+" beside each preset requests that preset's JSON for this entity.
            Button plus = (Button) m_142416_(Button.m_253074_(Component.m_237113_("+"),
                    b -> ModNetwork.CHANNEL.sendToServer(new RequestNpcJsonPacket(entityId, preset)))
                .m_252987_(cellX + colW - 22, 0, 20, 20).m_253136_());
            presetPlusButtons.add(plus);
        }
        layoutPresetButtons();
    }

    /** Rebuild the preset list under the current filter/category. */
    private void refreshPresetList()
    {
        // Old widgets are removed before the rebuild; otherwise the stale buttons would stay on
        // screen next to the new ones.
        for (Button b : presetButtons) m_169411_(b);
        for (Button b : presetPlusButtons) m_169411_(b);
        for (Button b : categoryButtons) m_169411_(b);
        presetButtons.clear(); presetButtonIds.clear(); presetPlusButtons.clear();
        categoryButtons.clear();
        buildPresetButtons();
    }

    private List<String> filteredPresets()
    {
        String q = presetQuery == null ? "" : presetQuery.toLowerCase(Locale.ROOT).trim();
        boolean all = "ALL".equals(selectedCategory);
        List<String> out = new ArrayList<>();
        for (String preset : presets)
        {
            // A preset with no category appears only under "ALL". Category matching ignores case.
            if (!all && !selectedCategory.equalsIgnoreCase(presetCategories.getOrDefault(preset, ""))) continue;
            if (!q.isEmpty() && !preset.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(preset);
        }
        return out;
    }

    /** True when the mouse is over the category column. */
    private boolean overCategoryColumn(double mouseX)
    {
        int x0 = panelLeft + 8;
        // The column counts as 3 wider, which takes in half of the 6 gap before the preset
        // columns.
        return mouseX >= x0 && mouseX < x0 + presetColumnWidth() + 3;
    }

    /** Height the preset columns scroll within (between the search row and nav bar). */
    private int presetListViewHeight()
    {
        int y0 = bodyTop + 26; // 6 top + 16 search + 4 gap
        int navY = panelTop + panelHeight - 30; // bands bottom out at nav-8
        return navY - y0;
    }

    private void layoutPresetButtons()
    {
        int y0 = bodyTop + 26;
        int viewH = presetListViewHeight();
        // Presets fill rows of two, each 22 high, so 7 presets take 4 rows and 88 height.
        int maxScroll = Math.max(0, ((presetButtons.size() + 1) / 2) * 22 - viewH);
        presetScroll = Math.max(0, Math.min(maxScroll, presetScroll));
        int maxCatScroll = Math.max(0, categoryButtons.size() * 22 - viewH);
        categoryScroll = Math.max(0, Math.min(maxCatScroll, categoryScroll));

        // Category rows scroll independently; a row outside the band is hidden.
        for (int i = 0; i < categoryButtons.size(); i++)
        {
            int by = y0 + i * 22 - Math.round(categoryScroll);
            Button b = categoryButtons.get(i);
            b.m_253211_(by);
            // Only rows lying fully inside the band are visible.
            b.f_93624_ = by >= y0 && by + 20 <= y0 + viewH;
        }

        // Two alternating columns scroll as one; they must hide together.
        for (int i = 0; i < presetButtons.size(); i++)
        {
            int by = y0 + (i / 2) * 22 - Math.round(presetScroll);
            boolean visible = by >= y0 && by + 20 <= y0 + viewH;
            // Both lists are filled in lockstep, so the same index is a preset and its "+" button.
            Button b1 = presetButtons.get(i), b2 = presetPlusButtons.get(i);
            b1.m_253211_(by); b2.m_253211_(by);
            b1.f_93624_ = visible; b2.f_93624_ = visible;
        }
    }

    /** Record a gear-slot override for the current NPC preview, dropping stale overrides of
     *  a different NPC. */
    private void setGearOverride(int slot, String itemId)
    {
        // npcPreviewId must be non-null here. Switching to another NPC clears every override
        // before the new one is stored.
        if (!npcPreviewId.equals(gearOverrideDef))
        {
            gearOverrideDef = npcPreviewId;
            Arrays.fill(gearOverrides, null);
        }
        gearOverrides[slot] = itemId;
    }

    /** Whether a stack can be worn in the given paper-doll slot: anything may sit in the
     *  hands; armour must match its equipment slot. */
    private static boolean gearFitsSlot(ItemStack stack, int slot)
    {
        // Slots 0 and 1 are the hands and accept any item. Armour slots need an Equipable item
        // whose slot matches.
        if (slot < 2) return true;
        if (stack.m_41720_() instanceof Equipable equipable) return equipable.m_40402_() == GEAR_SLOTS[slot];
        return false;
    }

    /** Current gear item id of an NPC's client-side preview slot (override first, then the
     *  preview definition's appearance). */
    private String gearFieldValue(String defId, int slot)
    {
        // An override applies only to the NPC it was recorded for; otherwise the definition's
        // appearance is used.
        if (defId != null && defId.equals(gearOverrideDef) && gearOverrides[slot] != null) return gearOverrides[slot];
        NpcDefinition def = NpcDefinitionManager.get(defId);
        if (def == null || def.appearance == null) return "";
        return switch (slot)
        {
            case 0 -> def.appearance.mainHand;
            case 1 -> def.appearance.offHand;
            case 2 -> def.appearance.helmet;
            case 3 -> def.appearance.chestplate;
            case 4 -> def.appearance.leggings;
            case 5 -> def.appearance.boots;
            default -> "";
        };
    }

    /** Bounds {x, y, w, h} of the given paper-doll slot.
     *  Mirrors the layout drawn in {@link #renderGearSlots}. */
    private int[] gearSlotBounds(int slot)
    {
        int listRight = presetListRight();
        int prevLeft = listRight + 14;
        int prevTop = bodyTop + 8;
        // Slots stack downward 20 apart, so slot 5 sits at prevTop + 104. Hit-testing and drawing
        // both depend on these bounds.
        return new int[] { prevLeft + 4, prevTop + 4 + slot * 20, 18, 18 };
    }

    /** Draw the 6 paper-doll gear slots along the left edge of the preview box. Existing
     *  gear renders as the item's own icon. */
    private void renderGearSlots(GuiGraphics g, int mouseX, int mouseY)
    {
        ItemStack hoveredStack = ItemStack.f_41583_;
        for (int i = 0; i < GEAR_SLOT_KEYS.length; i++)
        {
            int[] sb = gearSlotBounds(i);
            boolean hover = mouseX >= sb[0] && mouseX < sb[0] + 18 && mouseY >= sb[1] && mouseY < sb[1] + 18;
            // The gold border shows only while a dragged stack fits the slot.
            boolean fits = !draggedGearStack.m_41619_() && gearFitsSlot(draggedGearStack, i);
            int border = fits
                ? (hover ? 0xFFF8C954 : 0xFFB8963E)
                : (hover ? 0xFFAAAAAA : 0xFF555577);
            g.m_280509_(sb[0] - 1, sb[1] - 1, sb[0] + 19, sb[1] + 19, border);
            g.m_280509_(sb[0], sb[1], sb[0] + 18, sb[1] + 18, 0xF0202030);

            ItemStack stack = previewItem(gearFieldValue(npcPreviewId, i));
            if (!stack.m_41619_())
            {
                g.m_280480_(stack, sb[0] + 1, sb[1] + 1);
                if (hover) hoveredStack = stack;
            }
        }
        if (!hoveredStack.m_41619_()) g.m_280153_(f_96547_, hoveredStack, mouseX, mouseY);
    }

    /** Resolve an item id to a single ItemStack for icon display; empty if unknown/invalid. */
    private static ItemStack previewItem(String id)
    {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        try
        {
            // A malformed id throws when parsed, and the catch turns it into an empty stack.
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
            return new ItemStack(item);
        }
        catch (Exception e)
        {
            return ItemStack.f_41583_;
        }
    }
}

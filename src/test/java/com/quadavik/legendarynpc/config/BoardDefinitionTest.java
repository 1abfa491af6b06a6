/*
 * Reads trade boards from JSON with a plain Gson and checks what `BoardDefinition` derives from
 * them. It covers resolved trades (parsed cost and result stacks, sort order, levels, stock),
 * default values, open boards that ignore levels, and the cumulative XP curve. The vanilla item
 * registry must be ready first, because item ids are resolved against it when trades are read.
 */
package com.quadavik.legendarynpc.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A trade board as read from boards.json (with the plain Gson that NpcDefinitionManager uses). */
class BoardDefinitionTest {

    private static final Gson GSON = new Gson();

    @BeforeAll
    static void vanillaItems() {
        assertFalse(Items.f_41852_ == null); // registers the vanilla items
    }

    /**
     * Turns stacks into their text form so cost lists compare as plain strings.
     */
    private static List<String> described(List<ItemStack> stacks) {
        return stacks.stream().map(BoardDefinition::describeItem).toList();
    }

    @Test
    void tradesCostsResultsStockAndRestock() {
        // The first trade mixes one valid cost with an unknown id, an uppercase id and a blank
        // entry. The second has a result that carries NBT. The third has counts that are zero or
        // unreadable, plus an unknown result id.
        BoardDefinition board = GSON.fromJson("""
                {"leveling": "Unlock", "title": "Wares", "restock_time": 24000, "max_level": 3, "color": "blue",
                 "trades": [
                   {"cost": ["minecraft:emerald x3", "minecraft:no_such_item", "Minecraft:Emerald", " "], "result": "minecraft:diamond x2",
                    "xp": 10, "max_sells": 4, "level": 2},
                   {"cost": ["minecraft:gold_ingot"], "level": 0,
                    "result": "minecraft:enchanted_book {StoredEnchantments:[{id:\\"minecraft:protection\\",lvl:4s}]}"},
                   {"cost": ["minecraft:bread x0", "minecraft:apple xmany"], "result": "minecraft:no_such_item", "level": 5}]}
                """, BoardDefinition.class);

        assertEquals(24000, board.restock_time);
        assertEquals("blue", board.color);
        assertTrue(board.isLeveled());
        assertEquals(3, board.maxLevel()); // highest trade level 5, capped by max_level

        List<BoardDefinition.ResolvedTrade> trades = board.resolvedTrades();
        // Sorted by unlock level; sourceIndex keeps the file position.
        assertEquals(List.of(1, 0, 2), trades.stream().map(t -> t.sourceIndex).toList());
        // In sorted order the book (level 0, file index 1) comes first, then the diamond (level 2,
        // index 0), then the level-5 trade (index 2).
        BoardDefinition.ResolvedTrade diamond = trades.get(1), book = trades.get(0), none = trades.get(2);

        // Unknown, malformed and blank costs are dropped; "x0" counts as 1; an id with an unreadable count keeps count 1.
        assertEquals(List.of("minecraft:emerald x3"), described(diamond.cost));
        assertEquals("minecraft:diamond x2", BoardDefinition.describeItem(diamond.result));
        assertEquals(10, diamond.xp);
        assertEquals(4, diamond.maxSells);
        assertEquals(2, diamond.unlockLevel);
        assertEquals(List.of("minecraft:bread", "minecraft:apple"), described(none.cost));
        assertTrue(none.result.m_41619_());
        // The book trade gives no max_sells, so the field keeps its default of 0.
        assertEquals(0, book.maxSells);

        // NBT after the id is kept, and the editor's written form reads back to the same stack.
        assertTrue(book.result.m_41783_().m_128441_("StoredEnchantments"));
        String spec = BoardDefinition.describeItem(book.result);
        // Writing the stack out, parsing it back and writing it again must give the same text,
        // which is what lets the editor save what it reads.
        assertEquals(spec, BoardDefinition.describeItem(BoardDefinition.parseItem(spec)));
    }

    @Test
    void defaultsAndOpenBoards() {
        // An empty object leaves every field at its default, giving no trades and a single level.
        BoardDefinition empty = GSON.fromJson("{}", BoardDefinition.class);
        assertTrue(empty.resolvedTrades().isEmpty());
        assertEquals(1, empty.maxLevel());
        assertEquals(0, empty.earnedLevels(5000)); // no levelup_xp: no levels

        // An open board ignores trade levels; a trade without result or cost gets empty ones.
        BoardDefinition open = GSON.fromJson("{\"trades\": [{\"level\": 4}]}", BoardDefinition.class);
        BoardDefinition.ResolvedTrade t = open.resolvedTrades().get(0);
        assertEquals(0, t.unlockLevel);
        assertTrue(t.cost.isEmpty());
        assertTrue(t.result.m_41619_());
        assertEquals(1, open.maxLevel());
    }

    @Test
    void levelsGrowByTheStepPerLevel() {
        BoardDefinition board = GSON.fromJson("{\"levelup_xp\": 100, \"xp_added_per_level\": 50}", BoardDefinition.class);
        // Level n costs levelup_xp plus (n-1) times the step, so levels 1 to 3 cost 100, 150 and
        // 200.
        assertEquals(450, board.cumulativeXp(3)); // 100 + 150 + 200
        // Reaching level 2 needs 100 + 150 = 250, so 249 still counts as one earned level.
        assertEquals(1, board.earnedLevels(249));
        assertEquals(2, board.earnedLevels(250));
        // At 260, two levels (250) are earned, and 10 of the 200 needed for the third gives 10 /
        // 200 = 0.05.
        assertEquals(0.05f, board.levelProgress(260), 1e-6);
        // A negative step makes later levels free: counting stops there instead of looping.
        BoardDefinition shrinking = GSON.fromJson("{\"levelup_xp\": 100, \"xp_added_per_level\": -100}", BoardDefinition.class);
        // With a step of -100, level 2 costs 0, and counting stops at one level even with a huge
        // XP total.
        assertEquals(1, shrinking.earnedLevels(1_000_000));
        assertEquals(1.0f, shrinking.levelProgress(1_000_000));
    }
}

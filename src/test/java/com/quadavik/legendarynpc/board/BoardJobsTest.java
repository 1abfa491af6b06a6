/*
 * Drives the trade board end to end. Before each test the smith NPC is written with two boards,
 * and each test then summons it, opens a board by command and clicks trade cards at fixed window
 * coordinates. Results are checked through sounds, drawn text and the saved world. Purchases are
 * verified by counting item stacks in world.snbt, and one test reads the open screen's private
 * blinkSlot by reflection mid-run.
 */
package com.quadavik.legendarynpc.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quadavik.legendarynpc.Game;
import com.quadavik.legendarynpc.client.screen.BoardScreen;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** `/npc board [reset] <id>` and the trade board (BoardScreen, buying, restock, close). */
class BoardJobsTest {
    // Trade 0 sells a diamond for 2 emeralds (2 in stock, 10 XP); trade 1 (level 1) bread for 1 emerald.
    static final String BOARDS = """
            { "wares": { "title": "Smithy", "leveling": "unlock", "levelup_xp": 10, "max_level": 2, "restock_time": 100,
                "trades": [ { "cost": ["minecraft:emerald x2"], "result": "minecraft:diamond", "xp": 10, "max_sells": 2 },
                            { "cost": ["minecraft:emerald"], "result": "minecraft:bread x3", "xp": 5, "level": 1 } ] },
              "plain": { "trades": [ { "cost": ["minecraft:emerald"], "result": "minecraft:bread" } ] } }
            """;
    /**
     * Puts the smith 3 blocks in front of Dev, tagged with the definition id so its boards file
     * applies.
     */
    static final String SMITH_AT_3 = "summon legendarynpc:npc 0 0 3 {DefinitionId:\"smith\"}";
    // Dev stands at 0.5 0 0.5; the board (272 x 216) sits at 104 27 of the 480 x 270 window: trade cards at
    // x 215 + 26 * i, y 104 to 160 (the opening slide moves them down by up to 14 px).
    static final String BUY_0 = "click 226 140", BUY_1 = "click 252 140";

    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        // Runs before every test, so each starts with the same two files.
        Game.config(dir, "npcs/smith/npc.json", "{ \"name\": \"Smith\" }");
        Game.config(dir, "npcs/smith/boards.json", BOARDS);
    }

    @Test
    void boardOpensSellsLevelsUpRunsOutBlinksAndCloses() throws IOException {
        int[] blink = {-1};
        // Five emeralds. Buying the diamond costs 2 and gives 10 XP, enough for level 1, which
        // unlocks the bread; a second diamond reaches level 2; the third is sold out. The bread
        // then costs the last emerald, and key 256 (Escape) closes the board.
        String out = Game.play(dir, "op", SMITH_AT_3, "look 3", "give minecraft:emerald 5", "/npc board wares",
                "screen", BUY_0, BUY_0, BUY_0, (Runnable) () -> blink[0] = blinkSlot(), BUY_1, "screen", "key 256",
                "screen", "quit");
        assertTrue(out.contains("sound legendarynpc:open_shop\nscreen BoardScreen\n"), out);
        assertTrue(out.contains("\"Smithy\""), out);
        // First buy: level 0 -> 1 unlocks the bread; second: level 2 is the max; third: sold out.
        assertTrue(out.contains("sound legendarynpc:buy\nsound legendarynpc:levelup\nsound legendarynpc:unlocked\n"
                + "sound legendarynpc:buy\nsound legendarynpc:max_level\nsound legendarynpc:denied\n"
                + "sound legendarynpc:buy\nscreen BoardScreen"), out);
        // The denied third buy leaves card 0 blinking at the moment the Runnable runs.
        assertEquals(0, blink[0]);
        // The level number (drawn at 190, under the portrait) and the XP gains floating over the bar.
        assertTrue(out.matches("(?s).*text 190 \\d+ \"2\".*text 342 \\d+ \"\\+5\".*screen none.*"), out);
        String world = Files.readString(dir.resolve("world.snbt"));
        // Emeralds: 5 - 2 - 2 - 1 = 0 left; 2 diamonds, and one bread trade gives 3 bread.
        assertEquals(List.of(2, 3, 0), List.of(count(world, "diamond"), count(world, "bread"), count(world, "emerald")));
        // XP is 10 + 10 + 5 = 25, and Sold maps each trade index to how many times it sold.
        assertTrue(world.contains("Sells:{wares:{") && world.contains("Xp:25,Sold:{0:2,1:1}"), world);
    }

    @Test
    void resetClearsTheLevelAndStockAndReopensTheBoard() throws IOException {
        // Four emeralds: one diamond before the reset and one after, so none are left and 2
        // diamonds are carried.
        String out = Game.play(dir, "op", SMITH_AT_3, "look 3", "give minecraft:emerald 4", "/npc board wares", BUY_0,
                "key 256", "/npc board reset wares", "screen", BUY_0, "quit");
        assertTrue(out.contains("[cmd] Reset shop level for 'smith'.\nsound legendarynpc:open_shop\nscreen BoardScreen"),
                out);
        assertTrue(out.matches("(?s).*Reset shop level.*text 190 \\d+ \"0\".*"), out);
        String world = Files.readString(dir.resolve("world.snbt"));
        // Bought again after the reset: 10 XP, one sale, level 1 again.
        assertTrue(world.contains("Xp:10,Sold:{0:1}"), world);
        assertEquals(2, count(world, "diamond"));
    }

    @Test
    void stockComesBackAfterTheRestockTime() throws IOException {
        // Six emeralds pay for three diamonds: two before the stock of 2 runs out, and the third
        // only after the 100-tick restock time has passed.
        String out = Game.play(dir, "op", SMITH_AT_3, "look 3", "give minecraft:emerald 6", "tick 25",
                "/npc board wares", BUY_0, BUY_0, BUY_0, "key 256", "tick 100", "/npc board wares", BUY_0, "quit");
        int restock = out.indexOf("sound legendarynpc:restock");
        // The restock sound must come after the denial, and a reopened board must then sell again.
        assertTrue(restock > out.indexOf("sound legendarynpc:denied"), out);
        assertTrue(out.substring(restock).contains("sound legendarynpc:open_shop\nsound legendarynpc:buy"), out);
        assertEquals(3, count(Files.readString(dir.resolve("world.snbt")), "diamond"));
    }

    @Test
    void deniedPurchasesTakeNothingAndGiveNothing() throws IOException {
        // 35 full stacks of dirt plus the emerald stack fill all 36 main inventory slots, so the
        // diamond has nowhere to go.
        List<String> full = new ArrayList<>();
        for (int i = 0; i < 35; i++) full.add("give minecraft:dirt 64");
        // Each row holds the setup lines, the card clicked, the expected output (or null), and the
        // emerald count expected after the run.
        for (Object[] row : new Object[][]{
                // No emeralds: the cost is missing.
                {List.of(), BUY_0, "sound legendarynpc:denied", 0},
                // The bread needs level 1: a locked card sends nothing.
                {List.of("give minecraft:emerald 5"), BUY_1, null, 5},
                // No room for the diamond: the 2 emeralds paid come back.
                {full, BUY_0, "[actionbar] Not enough inventory space\nsound legendarynpc:denied", 5}}) {
            List<String> lines = new ArrayList<>(List.of("op", SMITH_AT_3, "look 3"));
            lines.addAll(castList(row[0]));
            // Emeralds are given after the dirt so they take the last free slot.
            if (row[0] == full) lines.add("give minecraft:emerald 5");
            lines.addAll(List.of("/npc board wares", (String) row[1], "quit"));
            String out = Game.play(dir, lines.toArray(new String[0]));
            String world = Files.readString(dir.resolve("world.snbt"));
            // Deleted after reading, so the next row begins without it.
            Files.delete(dir.resolve("world.snbt"));
            if (row[2] != null) assertTrue(out.contains((String) row[2]), out);
            assertFalse(out.contains("sound legendarynpc:buy"), out);
            // No emeralds stay at 0, the locked bread leaves 5 untouched, and the refunded
            // full-inventory buy restores 5.
            assertEquals(List.of(0, row[3]), List.of(count(world, "diamond"), count(world, "emerald")), out);
        }
    }

    @Test
    void boardNeedsALookedAtNpcAndAKnownBoardAndClosesWhenDevWalksAway() {
        // Dev first looks away from the smith, then at him while asking for an unknown board, then
        // opens the untitled plain board, and finally teleports 40 blocks off.
        String out = Game.play(dir, "op", SMITH_AT_3, "look 0 0 -5", "/npc board wares", "look 3", "/npc board nope", "screen",
                "/npc board plain", "screen", "tp 0 0 40", "screen", "quit");
        // Facing away from the smith, the command refuses and no screen opens.
        assertTrue(out.contains("[cmd-error] Look at an NPC within 8 blocks.\nscreen none\n"), out);
        // A board without a title shows the NPC's name.
        int board = out.indexOf("screen BoardScreen");
        assertTrue(board > 0 && out.indexOf("\"Smith\"", board) > board, out);
        // After the teleport the last screen line reads none, right before the game stops.
        assertTrue(out.contains("screen none\n[game] stopped"), out);
    }

    private static int blinkSlot() {
        try {
            // Read from the currently open screen (f_91080_), so this must run while BoardScreen
            // is open.
            Field f = BoardScreen.class.getDeclaredField("blinkSlot");
            f.setAccessible(true);
            return f.getInt(Minecraft.m_91087_().f_91080_);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> castList(Object o) {
        return (List<String>) o;
    }

    /** How many of minecraft:<item> Dev carries in the saved world. */
    static int count(String world, String item) {
        // Sums Count over every slot holding the item: slots of 64 and 3 give 67, and
        // "Slot0:{id:\"minecraft:bread\",Count:3b}" alone gives 3.
        Matcher m = Pattern.compile("Slot\\d+:\\{id:\"minecraft:" + item + "\",Count:(\\d+)b").matcher(world);
        int n = 0;
        while (m.find()) n += Integer.parseInt(m.group(1));
        return n;
    }
}

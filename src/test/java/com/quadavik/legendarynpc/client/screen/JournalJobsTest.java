/*
 * Drives the quest journal through Game.play scripts and checks the printed screen dumps, flag
 * listings and sound lines. Each test first writes its configs into the temporary dir, with
 * journalConfig supplying quests, quest items and tutorials. It then sets flags and items with
 * commands, opens the journal, and waits SETTLE plus a tick before clicking the GUI-px points held
 * in the click constants. Game.screens returns the dumps in the order of the script's "screen"
 * steps. listColumn reduces one dump to its quest list, so tests can compare whole lists at once.
 */
package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadavik.legendarynpc.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The quest journal (QuestScreen) opened by command, J key and the
 * inventory's quest button, and driven with clicks. The menu is drawn at 0.75 GUI px per panel px from
 * (39.75, 12) once its opening rise (180 ms) is over, so clicks wait for it (SETTLE, then a tick).
 */
class JournalJobsTest {
    /**
     * JUnit gives each test, and each parameterized row, a fresh temporary directory, so flags,
     * items and the client toml never carry over between runs.
     */
    @TempDir
    Path dir;

    /**
     * Forge has two objectives, one counted to 3, and three rewards: xp, a stacked item and a
     * quest item. Fetch has one objective. Say Hello has no category or objectives, and the
     * completed list shows it under General.
     */
    static final String QUESTS = """
            { "quests": {
              "forge": { "name": "Forge a Blade", "category": "Smithing", "description": "Help the smith.",
                "active_flag": "forge_on", "completed_flag": "forge_done",
                "objectives": [ {"text": "Bring iron", "flag": "iron", "count": 3}, {"text": "Light the fire", "flag": "fire"} ],
                "rewards": { "xp": 50, "items": [ {"item": "minecraft:diamond", "count": 2}, {"quest_item": "ruby"} ] } },
              "fetch": { "name": "Fetch Water", "category": "Chores", "description": "A bucket from the well.",
                "active_flag": "fetch_on", "completed_flag": "fetch_done",
                "objectives": [ {"text": "Fill the bucket", "flag": "bucket"} ] },
              "intro": { "name": "Say Hello", "active_flag": "intro_on", "completed_flag": "intro_done" } } }""";
    /**
     * Basics has no unlock flag, and Combat unlocks by player:fought, which the list test sets.
     * Secret's flag is never set, so it must stay hidden.
     */
    static final String TUTORIALS = """
            { "tutorials": { "basics": {"title": "Basics"}, "combat": {"title": "Combat", "unlocked_by": "player:fought"},
              "secret": {"title": "Secret", "unlocked_by": "player:never"} } }""";

    /** Lets the journal's opening rise finish; the tick after it renders the menu in its place. */
    static final Runnable SETTLE = () -> {
        try {
            // 250 ms leaves 70 ms past the 180 ms rise.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the test runner still sees it.
            Thread.currentThread().interrupt();
        }
    };

    // Click points (GUI px) of the menu's parts.
    static final String TAB_QUESTS = "click 147 52.5", TAB_INVENTORY = "click 240.75 52.5", TAB_TUTORIALS = "click 334.5 52.5";
    /**
     * Each point is 39.75 + 0.75 × panel x and 12 + 0.75 × panel y. For example, TAB_QUESTS at
     * 147, 52.5 is panel point 143, 54, and SEARCH at 115.5, 73.5 is panel point 101, 82.
     */
    static final String SEARCH = "click 115.5 73.5", COMPLETED = "click 138 92.25", FIRST_QUEST = "click 115.5 121.5";
    static final String FIRST_GIFT = "click 72.75 121.5", FIRST_OBJECTIVE = "click 200.25 148.5";
    static final String REWARD_0 = "click 201 226.5", REWARD_XP = "click 240 226.5";
    static final String SORT_NAME = "click 303 83.25", SORT_RARITY = "click 319.5 83.25", SORT_DATE = "click 336 83.25";
    static final String ITEM_0 = "click 210.75 110.25", ITEM_1 = "click 232.5 110.25";

    /**
     * Writes the smith's quests, three quest items (only Ruby has a name colour) and the
     * tutorials; every test that reads quest text calls it before Game.play.
     */
    static void journalConfig(Path dir) {
        Game.config(dir, "npcs/smith/quests.json", QUESTS);
        Game.config(dir, "quest_items/ruby/item.json", "{\"name\": \"Ruby\", \"description\": \"A red gem.\", \"name_color\": \"#FF2040\"}");
        Game.config(dir, "quest_items/apple/item.json", "{\"name\": \"Apple\", \"description\": \"Crunchy.\"}");
        Game.config(dir, "quest_items/bread/item.json", "{\"name\": \"Bread\", \"description\": \"Baked.\"}");
        Game.config(dir, "tutorials/tutorials.json", TUTORIALS);
    }

    /** The texts in the journal's left column below the search bar (the quest list), in drawing order. */
    static List<String> listColumn(String screen) {
        List<String> out = new ArrayList<>();
        for (String line : screen.split("\n")) {
            // Limit 4 keeps a text with spaces whole in w[3]: text 60 121 "Forge a Blade" splits
            // into text, 60, 121 and the quoted rest.
            String[] w = line.split(" ", 4);
            // Only text lines left of x 160 and at or below y 90 count, which keeps the tabs,
            // search bar and details column out of the list.
            if (!w[0].equals("text") || Integer.parseInt(w[1]) >= 160 || Integer.parseInt(w[2]) < 90) continue;
            // Drops the opening quote and everything from the last quote on, so any fields after
            // the quoted text are ignored.
            String text = w[3].substring(1, w[3].lastIndexOf('"'));
            // A text equal to the one just kept is skipped, so a label drawn twice in a row
            // appears once, while the same text further down is kept.
            if (out.isEmpty() || !out.get(out.size() - 1).equals(text)) out.add(text);
        }
        return out;
    }

    @Test
    void journalCommandOpensTheJournalOrItsInventoryTab() {
        // Opens the inventory tab by command, closes it with Escape (key 256), then opens the
        // default tab; with no config written there are no quest items.
        String out = Game.play(dir, "/legendarynpc journal inventory", SETTLE, "tick", "screen", "key 256",
                "/legendarynpc journal", "screen", "quit");
        List<String> s = Game.screens(out);
        assertTrue(s.get(0).startsWith("screen QuestScreen") && s.get(0).contains("\"No quest items\""), s.get(0));
        assertTrue(s.get(1).startsWith("screen QuestScreen") && s.get(1).contains("\"Search...\""), s.get(1));
        assertFalse(s.get(1).contains("No quest items"), s.get(1));
        // A split with limit -1 keeps a trailing empty piece, so pieces minus one counts every
        // occurrence, even one at the very end: both opens must play quest_open.
        assertEquals(2, out.split("sound legendarynpc:quest_open", -1).length - 1, out);
    }

    @Test
    void journalShowsListsMarksReadTogglesObjectivesAndHasInventoryAndTutorialTabs() {
        journalConfig(dir);
        // Setting intro_done finishes Say Hello without it ever being active, while fetch_on and
        // forge_on start the other two, forge last.
        String out = Game.play(dir, "op", "/npc flag set smith intro_done 1", "/npc flag set smith fetch_on 1",
                "/npc flag set smith forge_on 1", "/npc item give ruby", "/npc flag set player fought 1", "mode creative",
                "key key.legendarynpc.open_quests", SETTLE, "tick", "screen", // 0: active list, Forge (last started) shown
                FIRST_OBJECTIVE, "screen",                                          // 1: creative tick on "Bring iron"
                COMPLETED, "screen", TAB_INVENTORY, "tick", ITEM_0, "screen", TAB_TUTORIALS, "screen", // 2, 3, 4
                "key 256", "mode survival", "key key.inventory", "screen", "click \"Quests\"", "screen", // 5, 6
                "key 256", "screen", "/npc flag get smith", "quit");                // 7
        List<String> s = Game.screens(out);
        assertEquals(List.of("Smithing", "Forge a Blade", "Chores", "Fetch Water"), listColumn(s.get(0)), s.get(0));
        assertTrue(s.get(0).contains("\"Help the smith.\"") && s.get(0).contains("\"Bring iron (0/3)\""), s.get(0));
        // A single click on the counted objective sets iron straight to its count 3, and the tick
        // mark is drawn.
        assertTrue(s.get(1).contains("\"Bring iron (3/3)\"") && s.get(1).contains("\"☑\""), s.get(1));
        // Say Hello, finished through intro_done, has no category and is listed under General.
        assertEquals(List.of("General", "Say Hello"), listColumn(s.get(2)), s.get(2));
        assertTrue(s.get(3).contains("\"Ruby\"") && s.get(3).contains("\"A red gem.\""), s.get(3));
        // Secret stays out because player:never is never set.
        assertEquals(List.of("Basics", "Combat"), listColumn(s.get(4)), s.get(4));
        assertFalse(s.get(4).contains("Ruby"), s.get(4)); // no stale item tooltip
        assertTrue(s.get(5).startsWith("screen InventoryScreen") && s.get(5).contains("widget QuestButton \"Quests\""), s.get(5));
        assertTrue(s.get(6).startsWith("screen QuestScreen"), s.get(6));
        assertTrue(s.get(7).startsWith("screen InventoryScreen"), s.get(7));
        // Showing Forge set its read flag. Fetch was never selected, so no read flag exists for
        // it.
        assertTrue(out.contains("[cmd]   __read:forge = 1") && out.contains("[cmd]   iron = 3"), out);
        assertFalse(out.contains("__read:fetch"), out);
    }

    static Stream<Arguments> claims() {
        // 2304 coal is 36 stacks of 64 and fills the main inventory, while 2240 is 35 stacks and
        // leaves one slot. With a full inventory only the xp reward goes through. The gift click
        // claims all three slots at once, and only when they fit.
        return Stream.of(
                // quest state, inventory, click, message, claim flags set
                Arguments.of("forge_on", "give minecraft:iron_ingot", REWARD_0, "This quest is not finished", List.of()),
                Arguments.of("forge_done", "give minecraft:coal 2304", REWARD_0, "Your inventory is full", List.of()),
                Arguments.of("forge_done", "give minecraft:coal 2304", FIRST_GIFT, "Your inventory is full", List.of()),
                Arguments.of("forge_done", "give minecraft:coal 2304", REWARD_XP, null, List.of("xp")),
                Arguments.of("forge_done", "give minecraft:coal 2240", REWARD_0, null, List.of("0")),
                Arguments.of("forge_done", "give minecraft:coal 2240", FIRST_GIFT, null, List.of("0", "1", "xp")));
    }

    @ParameterizedTest
    @MethodSource("claims")
    void rewardsAreClaimedOnlyWhenFinishedAndTheyFit(String flag, String inventory, String click, String message,
                                                     List<String> claimed) {
        journalConfig(dir);
        // The row's flag is set after forge_on, so the forge_on row leaves the quest running while
        // forge_done finishes it.
        String out = Game.play(dir, "op", "/npc flag set smith forge_on 1", "/npc flag set smith " + flag + " 1", inventory,
                "/legendarynpc journal", SETTLE, "tick", click, "screen", "/npc flag get smith", "quit");
        String screen = Game.screens(out).get(0);
        if (message != null) {
            assertTrue(screen.contains("\"" + message + "\"") && out.contains("sound legendarynpc:denied"), out);
        } else {
            assertTrue(out.contains("sound legendarynpc:reward") && !out.contains("sound legendarynpc:denied"), out);
        }
        for (String slot : List.of("0", "1", "xp")) {
            // Compares presence with expectation for each slot, so a claim flag set where none was
            // expected fails too.
            assertEquals(claimed.contains(slot), out.contains("[cmd]   __claim:forge:" + slot + " = 1"), slot + "\n" + out);
        }
    }

    static Stream<Arguments> sorts() {
        // Given in the order bread, ruby (rare), apple.
        return Stream.of(Arguments.of(SORT_NAME, "name", "Apple", "Bread"),
                Arguments.of(SORT_RARITY, "rarity", "Ruby", "Apple"),
                Arguments.of(SORT_DATE, "date", "Apple", "Ruby"));
    }

    @ParameterizedTest
    @MethodSource("sorts")
    void inventorySortButtonsOrderTheItemsAndSaveTheChoice(String button, String key, String first, String second)
            throws IOException {
        journalConfig(dir);
        Path toml = dir.resolve("config/legendarynpc-client.toml");
        // Writes the opposite sort to the one the button picks (name for date, date otherwise), so
        // the final check proves that the click saved its choice.
        Files.writeString(toml, "[quests]\nitem_sort = \"" + (key.equals("date") ? "name" : "date") + "\"\n");
        String out = Game.play(dir, "op", "/npc item give bread", "/npc item give ruby", "/npc item give apple",
                "/legendarynpc journal inventory", SETTLE, "tick", button, ITEM_0, "screen", ITEM_1, "screen", "quit");
        List<String> s = Game.screens(out);
        assertTrue(s.get(0).contains("\"" + first + "\""), s.get(0));
        assertTrue(s.get(1).contains("\"" + second + "\""), s.get(1));
        assertTrue(Files.readString(toml).contains("item_sort = \"" + key + "\""), Files.readString(toml));
    }

    static Stream<Arguments> searches() {
        return Stream.of(Arguments.of("BLADE", List.of("Smithing", "Forge a Blade")),   // name, any case
                Arguments.of("well", List.of("Chores", "Fetch Water")),                      // description
                Arguments.of("smithing", List.of("Smithing", "Forge a Blade")),              // category
                Arguments.of("iron", List.of("Smithing", "Forge a Blade")),                  // objective
                Arguments.of("dragon", List.of()));
    }

    @ParameterizedTest
    @MethodSource("searches")
    void searchFiltersTheQuestList(String query, List<String> rows) {
        journalConfig(dir);
        String out = Game.play(dir, "op", "/npc flag set smith forge_on 1", "/npc flag set smith fetch_on 1",
                "/legendarynpc journal", SETTLE, "tick", SEARCH, "type " + query, "screen", "quit");
        String screen = Game.screens(out).get(0);
        // The query is echoed in the search box exactly as typed, capitals included.
        assertTrue(screen.contains("\"" + query + "\""), screen);
        // An empty expected list means nothing at all is drawn in the list column when no quest
        // matches.
        assertEquals(rows, listColumn(screen), screen);
    }
}

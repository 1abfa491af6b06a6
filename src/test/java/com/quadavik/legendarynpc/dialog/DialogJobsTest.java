/*
 * Drives the whole mod through the Game harness: config files are written into a temp game dir,
 * Game.play runs a scripted list of player steps and returns their output, and assertions search
 * that text and the screen lines Game.screens pulls from it. The tests cover the creator tool's
 * permission check, trigger lists and the start-screen choice on right-click, and picking answers
 * by key, Enter and click. They also cover the ways a dialog ends, plus delayed flags, timers,
 * kill and block counters and advancement triggers. In these scripts the first NPC is entity 3 and
 * the next entity is 4.
 */
package com.quadavik.legendarynpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadavik.legendarynpc.Game;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The creator tool, talking to an NPC, answers, closing, timers / counters / advancement triggers. */
class DialogJobsTest {
    /**
     * A fresh dir per test keeps one test's flags and configs out of the next.
     */
    @TempDir
    Path dir;

    /**
     * on_first_interact adds met and opens "more", so the very first right-click skips the start
     * list; on_interact runs on that click as well, which is why talks reaches 2 after two clicks.
     */
    static final String GUIDE = """
            { "name": "Guide",
              "triggers": {
                "on_first_interact": [ {"type": "add_flag", "flag": "met"}, {"type": "open", "screen": "more"} ],
                "on_interact": [ {"type": "add_flag", "flag": "talks"} ],
                "on_dialog_close": [ {"type": "add_flag", "flag": "closed"} ] } }""";
    /**
     * The start list is tried in order and the first entry whose if passes gives the screen, so
     * "again" is skipped while talks is below 3. An answer with a failing if and no else is hidden
     * (Secret), while Pay toll stays visible because its else denies with a message. Hunt's delays
     * are in ticks: the timer fires after 20 and late is set after 40.
     */
    static final String GUIDE_DIALOGS = """
            { "start": [ {"if": [ {"type": "flag", "flag": "talks", "value": 3} ], "screen": "again"}, {"screen": "hello"} ],
              "dialogs": {
                "hello": { "text": "Welcome, traveller.", "answers": [
                  {"text": "Tell me more", "open": "more"},
                  {"text": "Secret", "if": [ {"type": "flag", "flag": "vip"} ], "open": "more"},
                  {"text": "Pay toll", "if": [ {"type": "has_item", "item": "minecraft:diamond"} ],
                   "do": [ {"type": "take_item", "item": "minecraft:diamond"} ], "open": "more",
                   "else": {"type": "deny", "message": "No diamond"}},
                  {"text": "Trade", "do": {"type": "open_board", "board": "wares"}},
                  {"text": "Ask the smith", "do": {"type": "open", "npc": "smith", "screen": "greet"}},
                  {"text": "Hunt", "do": [
                    {"type": "start_counter", "flag": "cows", "filter": "minecraft:cow"},
                    {"type": "start_counter", "flag": "stones", "count_type": "block", "filter": "minecraft:stone"},
                    {"type": "set_flag", "flag": "late", "delay": 40},
                    {"type": "timer", "ticks": 20, "do": {"type": "command", "command": "npc flag set guide timed 1"}},
                    {"type": "close"} ]},
                  {"text": "Bye", "do": {"type": "close"}} ] },
                "more": { "text": "The road is long.", "answers": [ {"text": "Back", "open": "hello"} ] },
                "again": { "text": "You again?", "answers": [] } } }""";
    /**
     * A single trade, opened by the Trade answer's open_board.
     */
    static final String GUIDE_BOARDS = """
            { "wares": { "title": "Wares", "trades": [ {"cost": ["minecraft:diamond"], "result": "minecraft:bread x2"} ] } }""";
    /**
     * Health 1 and vulnerable let one attack kill the smith in the walk-away test.
     */
    static final String SMITH = """
            { "name": "Smith", "attributes": { "vulnerable": true, "max_health": 1 } }""";
    static final String SMITH_DIALOGS = """
            { "dialogs": { "greet": { "text": "Need a blade?", "answers": [ {"text": "Later"} ] } } }""";
    /**
     * Granting mine_stone runs these actions as the guide, adding 5 to its miner flag.
     */
    static final String ADVANCEMENT_TRIGGERS = """
            { "minecraft:story/mine_stone": { "npc": "guide", "do": [ {"type": "add_flag", "flag": "miner", "value": 5} ] } }""";

    /** The guide (entity 3) and the smith on a fresh game dir. */
    static void npcs(Path dir) {
        // DialogRulesTest reuses this setup and writes its own files on top of it.
        Game.config(dir, "npcs/guide/npc.json", GUIDE);
        Game.config(dir, "npcs/guide/dialogs.json", GUIDE_DIALOGS);
        Game.config(dir, "npcs/guide/boards.json", GUIDE_BOARDS);
        Game.config(dir, "npcs/smith/npc.json", SMITH);
        Game.config(dir, "npcs/smith/dialogs.json", SMITH_DIALOGS);
        Game.config(dir, "advancement_triggers.json", ADVANCEMENT_TRIGGERS);
    }

    @Test
    void creatorToolSpawnsAnNpcAndOpensTheEditorForCreativeOrOp() {
        // Using the tool on the block at 0 -1 3 spawns entity 3 centred on the block above, at
        // 0.50 0.00 3.50. Using the NPC then opens the editor in creative, is refused with an
        // actionbar message in survival without op, and opens again once op is given.
        String out = Game.play(dir, "hold legendarynpc:npc_creator_tool", "use 0 -1 3", "entities",
                "mode creative", "use 3", "screen", "key 256", "mode survival", "use 3", "screen", "op", "use 3", "screen",
                "quit");
        assertTrue(out.contains("entity 3 legendarynpc:npc \"Npc\" 0.50 0.00 3.50"), out);
        assertTrue(out.contains("sound legendarynpc:select_npc"), out);
        List<String> s = Game.screens(out);
        assertTrue(s.get(0).startsWith("screen NpcEditorScreen") && s.get(0).contains("\"Dialogs\""), out);
        // key 256 closed the first editor, so this entry is the survival attempt, which opens
        // nothing.
        assertEquals("screen none", s.get(1));
        assertTrue(out.contains("[actionbar] You do not have permission to edit NPCs"), out);
        assertTrue(s.get(2).startsWith("screen NpcEditorScreen"), out);
    }

    @Test
    void rightClickRunsTheTriggersAndOpensTheDialogWithTheAnswersThatPass() {
        npcs(dir);
        // The first use runs on_first_interact and lands on "more". After key 256 closes it, the
        // second use goes through the start list with talks at 2, so "hello" opens.
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guide\"}",
                "use 3", "key 32", "screen", "key 256", "use 3", "key 32", "screen", "/npc flag get guide", "quit");
        assertTrue(Game.screens(out).get(0).contains("\"The road is long.\""), out); // on_first_interact chose the screen
        String s = Game.screens(out).get(1);
        // The title shows the NPC name behind a ▶ marker.
        assertTrue(s.startsWith("screen DialogScreen") && s.contains("\"▶ Guide\"") && s.contains("\"Welcome, traveller.\""), s);
        assertTrue(s.contains("\"Tell me more\"") && s.contains("\"Pay toll\"") && s.contains("\"Bye\""), s);
        // Secret needs the vip flag and has no else, so it is left out of the list.
        assertFalse(s.contains("Secret"), s);
        assertTrue(out.contains("[cmd]   met = 1") && out.contains("[cmd]   talks = 2"), out);
    }

    @Test
    void answersArePickedByKeyEnterAndClickAndDenyBoardHandOverOrClose() {
        npcs(dir);
        // Dropping the triggers makes the first use open "hello" at once. The script notes that
        // key 50 picks answer 2, Pay toll, so with Secret hidden the keys count visible answers:
        // 51 is Trade, 52 Ask the smith, 53 Hunt and 54 Bye.
        Game.config(dir, "npcs/guide/npc.json", "{\"name\": \"Guide\"}");
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guide\"}",
                "summon legendarynpc:npc 3 0 3 {DefinitionId:\"smith\"}",
                "use 3", "key 32", "key 50", "screen",                      // 2: Pay toll without a diamond
                "give minecraft:diamond", "scroll 5 5 -1", "key 257", // Enter on the second answer
                "key 32", "screen", "click 160 195", "key 32", "key 50", "screen", // Back, then Pay toll again
                "key 51", "screen", "key 256",                              // Trade
                "use 3", "key 32", "key 52", "key 32", "screen", "key 256", // Ask the smith
                "use 3", "key 32", "key 54", "screen", "quit");             // Bye
        List<String> s = Game.screens(out);
        // The denial keeps the same screen and shows its message beside the text.
        assertTrue(s.get(0).contains("\"No diamond\"") && s.get(0).contains("\"Welcome, traveller.\""), s.get(0));
        assertTrue(s.get(1).contains("\"The road is long.\"") && s.get(1).contains("\"Back\""), s.get(1));
        assertTrue(s.get(2).contains("\"Welcome, traveller.\""), s.get(2));
        // Pay toll is tried three times; only the middle try, after the diamond was given, passes
        // and takes it, so the third try denies again.
        assertEquals(2, Game.count(out, "sound legendarynpc:denied"), out); // the diamond was taken
        assertTrue(s.get(3).startsWith("screen BoardScreen") && s.get(3).contains("\"Wares\""), s.get(3));
        assertTrue(out.contains("sound legendarynpc:open_shop"), out);
        // The open in Ask the smith switches to the other NPC's greet screen, so the smith's name
        // and text are shown.
        assertTrue(s.get(4).contains("\"▶ Smith\"") && s.get(4).contains("\"Need a blade?\""), s.get(4));
        assertEquals("screen none", s.get(5));
    }

    @Test
    void escapeRunsOnDialogCloseAndTheServerClosesWhenThePlayerWalksAwayOrTheNpcGoes() {
        npcs(dir);
        // on_dialog_close adds closed only when the player closes with key 256. Moving 27 blocks
        // away and waiting 50 ticks, or killing the NPC being talked to, closes the screen from
        // the server side without that trigger.
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guide\"}",
                "summon legendarynpc:npc 3 0 3 {DefinitionId:\"smith\"}",
                "use 3", "key 256", "screen", "/npc flag get guide closed",
                "use 3", "screen", "tp 0 0 30", "tick 50", "screen", "/npc flag get guide closed",
                "tp 0 0 0", "use 4", "screen", "attack 4", "tick 50", "screen", "entities", "quit");
        List<String> s = Game.screens(out);
        assertEquals("screen none", s.get(0));
        assertTrue(out.contains("[cmd] guide / closed = 1\n"), out);
        assertTrue(s.get(1).contains("\"▶ Guide\""), s.get(1));
        assertEquals("screen none", s.get(2));
        // Both flag reads print 1, so the server-side close did not add to the flag.
        assertEquals(2, Game.count(out, "[cmd] guide / closed = 1\n"), out); // walking away runs no on_dialog_close
        assertTrue(s.get(3).contains("\"▶ Smith\""), s.get(3));
        assertEquals("screen none", s.get(4));
        // The smith's single health point means the one attack removed it from the entity list.
        assertFalse(out.contains("legendarynpc:npc \"Smith\""), out);
    }

    @Test
    void timersCountersAndAdvancementTriggersSetFlags() {
        npcs(dir);
        // The first use consumes on_first_interact and key 256 closes "more"; the second use
        // reaches hello and key 53 picks Hunt. After 10 ticks the 20-tick timer has not fired,
        // after 20 it has; late, delayed 40, is still 0 at 20 and 1 at 40. The cow is entity 4
        // with 1 health, so one attack kills it, and the held stone is placed and broken at 0 0 -3
        // twice.
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guide\"}",
                "use 3", "key 256", "use 3", "key 32", "key 53", "tick 10", "/npc flag get guide timed", "tick 10",
                "/npc flag get guide timed", "/npc flag get guide late", "tick 20", "/npc flag get guide late",
                "summon minecraft:cow 2 0 2 {Health:1.0f}", "attack 4",
                "hold minecraft:stone 2", "use 0 -1 -3", "break 0 0 -3", "use 0 -1 -3", "break 0 0 -3",
                "/advancement grant Dev only minecraft:story/mine_stone", "/npc flag get guide", "quit");
        assertTrue(out.contains("[cmd] guide / timed = 0\n[cmd] guide / timed = 1\n[cmd] guide / late = 0\n"
                + "[cmd] guide / late = 1\n"), out);
        // cows counts one kill and stones two broken blocks; miner is 5 because add_flag added 5
        // to a flag that was unset.
        assertTrue(out.contains("[cmd]   cows = 1\n") && out.contains("[cmd]   stones = 2\n")
                && out.contains("[cmd]   miner = 5\n"), out);
    }
}

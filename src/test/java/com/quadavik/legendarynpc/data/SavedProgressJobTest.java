/*
 * Plays two games on the same game dir to check that saved progress survives a quit and restart.
 * The first game meets the smith, takes the "Deal" answer and buys from the board. That sets an
 * expiring flag, runs on_first_interact, and stores the sale. The second game reloads the NPC as
 * entity 1 and reads the flags and the bag. It checks that the sold-out trade stays sold out, that
 * greeting does not repeat, and that the deal flag expires. Finally it reads the board's saved
 * rotation start from world.snbt.
 */
package com.quadavik.legendarynpc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saved progress. Flags (one expiring after 200 ticks), seen screens (on_first_interact runs once),
 * board sales, quest items, the board's rotation and the NPC's entity data survive quit and restart: two
 * games on the same game dir.
 */
class SavedProgressJobTest {
    /**
     * on_first_interact adds "greeted". The second game's two reads of 1, around a second
     * interaction, show it does not run again.
     */
    static final String SMITH = """
            { "name": "Smith", "triggers": { "on_first_interact": [ { "type": "add_flag", "flag": "greeted" } ] } }
            """;
    /**
     * One answer sets a flag that lasts 200 ticks, gives a key and opens the "wares" board.
     */
    static final String DIALOGS = """
            { "start": [ { "screen": "hello" } ],
              "dialogs": { "hello": { "text": "Welcome", "answers": [ { "text": "Deal", "do": [
                { "type": "set_flag", "flag": "deal", "value": 1, "expires_in": 200 },
                { "type": "give_quest_item", "item": "key" },
                { "type": "open_board", "board": "wares" } ] } ] } } }
            """;
    /**
     * A single trade that sells once per rotation of 100 ticks and costs the creator tool given in
     * each game.
     */
    static final String BOARDS = """
            { "wares": { "title": "Wares", "restock_time": 100, "trades": [ { "cost": ["legendarynpc:npc_creator_tool"],
                "result": "legendarynpc:wip_sign", "max_sells": 1, "xp": 5 } ] } }
            """;
    // The board's first trade card, once the board has slid in. The first game buys after the board's rotation
    // was first recorded (game time 20): a sale before that belongs to a rotation that the record then ends.
    static final String BUY = "click 226 120";

    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        Game.config(dir, "npcs/smith/npc.json", SMITH);
        Game.config(dir, "npcs/smith/dialogs.json", DIALOGS);
        Game.config(dir, "npcs/smith/boards.json", BOARDS);
        Game.config(dir, "quest_items/key/item.json", "{ \"name\": \"Old Key\" }");
    }

    @Test
    void progressSurvivesQuitAndRestart() throws IOException {
        // The script summons the smith facing yaw 90 and ticks 20, then talks to it, picks the
        // answer and buys from the board.
        String first = Game.play(dir, "op", "hold legendarynpc:wip_sign", "give legendarynpc:npc_creator_tool 1",
                "summon legendarynpc:npc 0 0 3 {DefinitionId:\"smith\",Yaw:90.0f}", "tick 20", "use 3", "click 240 135", "key 49",
                "tick 10", BUY, "key 256", "quit");
        assertTrue(first.contains("sound legendarynpc:buy"), first);
        // The NPC comes back as entity 1 (loaded before Dev logs in).
        String second = Game.play(dir, "op", "give legendarynpc:npc_creator_tool 1", "entities",
                "/npc flag get smith deal", "/npc flag get smith greeted", "/npc item list", "use 1", "key 256",
                "/npc flag get smith greeted", "/npc board wares", "tick 10", BUY, "key 256", "/npc debug",
                "tick 180", "/npc flag get smith deal", "quit");
        // The NPC reloads at its saved position as id 1, and the debug line shows that its yaw was
        // kept.
        assertTrue(second.contains("entity 1 legendarynpc:npc \"Smith\" 0.00 0.00 3.00"), second);
        assertTrue(second.contains("[cmd] yRot: 90"), second);
        assertTrue(second.contains("[cmd] smith / deal = 1\n[cmd] smith / greeted = 1\n[cmd] key (Old Key) x1"), second);
        // Two occurrences: before and after talking to the smith again, "greeted" stays at 1.
        assertEquals(2, second.split("smith / greeted = 1", -1).length - 1, second);
        // The board opened by command again refuses the trade, since its one sale was saved from
        // the first game, and no buy sound plays.
        assertTrue(second.contains("sound legendarynpc:denied"), second);
        assertFalse(second.contains("sound legendarynpc:buy"), second);
        // After 180 more ticks the deal flag's 200-tick lifetime has run out.
        assertTrue(second.contains("[cmd] smith / deal = 0"), second);
        // The restock keeps the grid of the first game's record (its first check at game time 20).
        assertTrue(second.contains("sound legendarynpc:restock"), second);
        // Captures the long stored under the key "smith|wares" in the saved world.
        Matcher last = Pattern.compile("\"smith\\|wares\":(\\d+)L").matcher(Files.readString(dir.resolve("world.snbt")));
        assertTrue(last.find());
        // With a 100-tick restock, the stored time stays on the grid of the first check at game
        // time 20, so it is 20 modulo 100.
        assertEquals(20, Long.parseLong(last.group(1)) % 100);
    }
}

/*
 * Drives the NPC editor's sub-editors on a "guide" NPC with scripted clicks, typing and ticks,
 * then checks the game's text output and the npc.json they write. Each test gives play a starting
 * npc.json and a list of steps. play writes that file, puts the editor-opening steps from
 * NpcEditorJobsTest in front of the steps, and adds a closing tick and quit at the end. The tests
 * then read actionbar or chat lines from the output and compare whole JSON trees from npcJson, so
 * a key that is added or left behind fails the test as surely as a wrong value.
 */
package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavik.legendarynpc.Game;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.SaveTriggerPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NPC editor's sub-editors (routines, triggers with their per-action conditions, hidden_if,
 * animation sounds), each saved through its packet into npc.json. GUI scale 2: the sub-editors are 320 px
 * panels in the middle of the 960 x 540 window.
 */
class SubEditorsJobsTest {
    static final String BACKSPACE = "key 259";

    /**
     * JUnit gives each test a fresh directory, so the only npc.json a test sees is the one its
     * play call writes.
     */
    @TempDir
    Path dir;

    String play(String npcJson, Object... steps) {
        Game.config(dir, "npcs/guide/npc.json", npcJson);
        // These opening steps summon the NPC as entity 3 and open the editor on it. The packet
        // that the second test sends by hand addresses that same entity id.
        List<Object> all = new ArrayList<>(List.of(NpcEditorJobsTest.open("guide")));
        all.addAll(List.of(steps));
        // The game delivers queued packets each tick, so these two ticks let the packet from the
        // last Save step, or from a final Runnable, be handled before quit.
        all.add("tick 2");
        all.add("quit");
        return Game.play(dir, all.toArray());
    }

    /**
     * This is read after play returns, so it shows the file as the game's saves left it.
     */
    JsonObject npcJson() {
        return Game.json(dir, "npcs/guide/npc.json");
    }

    @Test
    void subEditorsSaveRoutinesTriggersHiddenIfAndAnimationSoundsToNpcJson() {
        String out = play("{ \"name\": \"Guide\" }",
                // Routine: a pingpong route of two points placed where Dev stands, the first waiting 40 ticks,
                // walked from day until night.
                "click \"Routine\"", "click \"+\"", "click \"Loop: cycle\"", "tp 2 0 5", "click \"Add point at my feet\"",
                "tp 6.5 0 5", "click \"Add point at my feet\"", "click 448 282", BACKSPACE, "type 40",
                "click 400 234", "type day", "click 500 234", "type night", "click \"Save\"",
                // Trigger: on interact, a command 20 ticks later, only when the flag met is not set.
                "click \"Triggers\"", "click \"On interact  (0)\"", "click \"+ action\"", "click 400 259", "type say hi",
                "click 520 237", "type 20", "click \"if\"", "click \"+ condition\"", "click 400 235", "type met",
                "click \"negate: false\"", "click \"Save\"", "click \"Save\"", "click \"Back\"",
                // hidden_if: hidden while it rains.
                "click \"Attributes\"", "click \"Hidden if  (0)\"", "click \"+ condition\"", "click 390 213",
                "click 340 326", "click \"is: clear\"", "click \"Save\"",
                // Animation sound: a frog step every 10 ticks of the walk animation.
                "click \"Anim sounds  (0)\"", "click \"+ sound\"", "click 380 259", "type walk", "click 520 259",
                BACKSPACE, BACKSPACE, "type 10", "click 400 279", "type Minecraft:Entity.Frog.Step", "click \"Save\"");
        assertTrue(out.contains("[actionbar] Saved routines"), out);
        assertTrue(out.contains("[actionbar] Saved hidden_if"), out);
        assertTrue(out.contains("[actionbar] Saved animation sounds"), out);
        // Each clicked toggle must match the file. One click on "Loop: cycle" gives pingpong, one
        // on "negate: false" gives true, and one on "is: clear" gives rain. The second point keeps
        // wait 0, and the typed "Minecraft:Entity.Frog.Step" is stored in lower case.
        assertEquals(JsonParser.parseString("""
                { "name": "Guide",
                  "routines": [ { "name": "routine", "enabled": true, "loop": "pingpong", "speed": 1.0,
                    "points": [ {"x": 2.0, "y": 0.0, "z": 5.0, "wait": 40}, {"x": 6.5, "y": 0.0, "z": 5.0, "wait": 0} ],
                    "from": "day", "until": "night" } ],
                  "triggers": { "on_interact": [ { "type": "command", "delay": 20, "command": "say hi",
                    "if": [ {"type": "flag", "flag": "met", "negate": true} ] } ] },
                  "attributes": { "hidden_if": [ {"type": "weather", "is": "rain"} ] },
                  "animation_sounds": [ { "animation": "walk", "sound": "minecraft:entity.frog.step",
                    "period_ticks": 10, "offset_ticks": 0 } ] }"""), npcJson());
    }

    @Test
    void emptiedListsLeaveNoKeysAndAnOnTimeRowKeepsItsActions() {
        // Every list in this file starts with one entry. The on_time row has an empty "do" that
        // the steps fill.
        String out = play("""
                { "name": "Guide",
                  "triggers": { "on_interact": [ {"type": "command", "command": "say hi"} ], "on_time": [ {"at": "13000", "do": []} ] },
                  "attributes": { "hidden_if": [ {"type": "weather", "is": "rain"} ] },
                  "animation_sounds": [ {"animation": "walk", "sound": "minecraft:entity.frog.step"} ],
                  "routines": [ {"name": "walk", "points": []} ] }""",
                "click \"Routine\"", "click \"-\"", "click \"Save\"",
                "click \"Triggers\"", "click \"On interact  (1)\"", "click \"x\"", "click \"Save\"",
                "click \"Actions  (0)\"", "click \"+ action\"", "click 400 259", "type time set night", "click \"Save\"",
                "click \"Back\"", "click \"Attributes\"", "click \"Hidden if  (1)\"", "click \"x\"", "click \"Save\"",
                "click \"Anim sounds  (1)\"", "click \"x\"", "click \"Save\"",
                // A path ending in an array index names no trigger key: refused, npc.json untouched.
                (Runnable) () -> ModNetwork.CHANNEL.sendToServer(new SaveTriggerPacket(3, "guide", "on_time.0",
                        "[ {\"type\": \"command\", \"command\": \"say hi\"} ]")));
        // The hand-sent path "on_time.0" is refused, so it overwrites nothing, and the file still
        // holds the edits made through the editor.
        assertTrue(out.contains("[actionbar] Could not save trigger 'on_time.0'"), out);
        // The emptied routines, on_interact and animation_sounds leave no keys behind. Removing
        // the only hidden_if leaves attributes as an empty object, not missing. on_time keeps its
        // "at" and gains the one action typed into it.
        assertEquals(JsonParser.parseString("""
                { "name": "Guide",
                  "triggers": { "on_time": [ {"at": "13000", "do": [ {"type": "command", "command": "time set night"} ]} ] },
                  "attributes": {} }"""), npcJson());
    }

    @Test
    void animationSoundsSaveSkipsIncompleteAndInvalidRowsAndClampsTicks() {
        // There are three rows. Row one has an invalid sound id, row two has no animation, and row
        // three is complete, with period 0 and offset -3.
        String out = play("{ \"name\": \"Guide\" }",
                "click \"Attributes\"", "click \"Anim sounds  (0)\"", "click \"+ sound\"", "click \"+ sound\"",
                "click \"+ sound\"",
                "click 380 215", "type walk", "click 400 235", "type bad id!",    // an invalid sound id
                "click 400 279", "type minecraft:a",                              // no animation
                "click 380 303", "type idle", "click 520 303", BACKSPACE, BACKSPACE, "type 0", "click 620 303",
                BACKSPACE, "type -3", "click 400 323", "type minecraft:block.note_block.bell", "click \"Save\"");
        // The chat counts only the row with the invalid id as skipped. The row with no animation
        // is dropped without a mention.
        assertTrue(out.contains("[chat] 1 sound(s) skipped: invalid sound id"), out);
        // Only the complete row is saved. Its period 0 is raised to 1 and its offset -3 to 0.
        assertEquals(JsonParser.parseString("""
                [ {"animation": "idle", "sound": "minecraft:block.note_block.bell", "period_ticks": 1, "offset_ticks": 0} ]"""),
                npcJson().get("animation_sounds"));
    }
}

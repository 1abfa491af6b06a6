package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NPC editor's Dialogs tab (graph, add / remove / rename / copy / paste screens, the edit popup,
 * entry and silent toggles, start order, node positions), all saved to dialogs.json. GUI scale 2 (960 x 540):
 * the graph keeps each node's editor_pos, hello's card at 10..142 x 48..78 and more's at 10..142 x 114..144
 * on screen; the popup's type list lies at x 345, its rows 11 px apart from y 69.
 */
class DialogsTabJobsTest {
    static final String GUIDE_DIALOGS = """
            { "start": [ {"screen": "hello"} ],
              "dialogs": {
                "hello": { "text": "Welcome, traveller.", "editor_pos": [10, 10], "answers": [
                  {"text": "Tell me more", "open": "more"}, {"text": "Bye", "do": {"type": "close"}} ] },
                "more": { "text": "The road is long.", "editor_pos": [10, 76],
                  "answers": [ {"text": "Back", "open": "hello"} ] } } }""";
    static final String HELLO_MENU = "click 40 50 1", MORE_MENU = "click 40 116 1", CANVAS_MENU = "click 300 200 1";

    @TempDir
    Path dir;

    /** Starts the game with the guide's files, opens the editor on it at GUI scale 2 and goes to the Dialogs tab. */
    String play(String dialogs, Object... steps) {
        Game.config(dir, "npcs/guide/npc.json", "{ \"name\": \"Guide\" }");
        Game.config(dir, "npcs/guide/dialogs.json", dialogs);
        List<Object> all = new ArrayList<>(List.of(NpcEditorJobsTest.open("guide")));
        all.add("click \"Dialogs\"");
        all.addAll(List.of(steps));
        all.add("tick 30"); // node positions are written a moment after the last move
        all.add("quit");
        return Game.play(dir, all.toArray());
    }

    JsonObject dialogs() {
        return Game.json(dir, "npcs/guide/dialogs.json");
    }

    static JsonObject screen(JsonObject root, String id) {
        return root.getAsJsonObject("dialogs").getAsJsonObject(id);
    }

    @Test
    void dialogsTabEditsScreensTogglesAndLayoutIntoDialogsJson() {
        String out = play(GUIDE_DIALOGS,
                // Edit popup on hello: more text; answer 1 gets a condition, a second action and an else.
                HELLO_MENU, "click 50 55", "type Safe travels.", "click 606 207", "click \"+ condition\"",
                "click 400 311", "type met", "click 400 327", "type 2", "click \"compare: at_least\"",
                "click \"+ action\"", "click 390 294", "click 360 85", "click 400 311", "type asked",
                "click \"+ else\"", "click \"else: open\"", "click 360 140", "click 400 393", "type Not yet",
                "click \"Save\"", "screen", "key 256",
                // more becomes an entry and silent; hello is dragged to the right, after more in start order.
                "click 145 115", "click 136 115", "drag 60 50 260 60",
                // Copy hello, paste it on the canvas, add a new screen there too (its popup opens; Esc).
                "click 250 62 1", "click 260 81", CANVAS_MENU, "click 310 220", "click 700 400 1", "click 710 407",
                "key 256");
        assertTrue(out.contains("[actionbar] Saved dialog 'hello'"), out);
        assertTrue(out.contains("text 327 66 \"Welcome, traveller.Safe travels.\""), out);
        JsonObject root = dialogs();
        JsonObject hello = screen(root, "hello");
        assertEquals("Welcome, traveller.Safe travels.", hello.get("text").getAsString());
        assertEquals(JsonParser.parseString("""
                [ {"text": "Tell me more",
                   "do": [ {"type": "open", "screen": "more"}, {"type": "add_flag", "flag": "asked"} ],
                   "if": [ {"type": "flag", "flag": "met", "value": 2, "compare": "at_most"} ],
                   "else": [ {"type": "deny", "message": "Not yet"} ] },
                  {"text": "Bye", "do": [ {"type": "close"} ]} ]"""), hello.get("answers"));
        assertEquals(JsonParser.parseString("[210, 20]"), hello.get("editor_pos"));
        JsonObject copy = screen(root, "hello1");
        assertEquals(hello.get("answers"), copy.get("answers"));
        assertEquals(JsonParser.parseString("[292, 166]"), copy.get("editor_pos"));
        assertEquals("New dialog", screen(root, "new_dialog").get("text").getAsString());
        assertTrue(screen(root, "more").get("silent").getAsBoolean());
        assertEquals(JsonParser.parseString("[ {\"screen\": \"more\"}, {\"screen\": \"hello\"} ]"), root.get("start"));
    }

    @Test
    void renameRetargetsEveryReferenceAndRefusesATakenId() {
        String out = play("""
                { "start": [ {"screen": "hello"}, {"screen": "more", "if": [ {"type": "flag", "flag": "back"} ]} ],
                  "dialogs": {
                    "hello": { "text": "Hi", "editor_pos": [10, 10], "answers": [
                      {"text": "A", "open": "more"},
                      {"text": "B", "if": [ {"type": "flag", "flag": "x"} ], "do": [ {"type": "open", "screen": "more"} ],
                       "else": {"type": "open", "screen": "more"}},
                      {"text": "C", "do": [ {"type": "open_random", "screens": ["more", "hello"]},
                        {"type": "open_random", "screens": [ {"screen": "more", "weight": 2} ]},
                        {"type": "open_random", "screens": "more,, hello"} ]} ] },
                    "more": { "text": "Later", "editor_pos": [10, 76], "answers": [] } } }""",
                // Click the popup's header to rename; right-click clears the box; Enter applies.
                MORE_MENU, "click 50 121", "click 400 52", "click 400 52 1", "type hello", "key 257",
                "click 400 52", "click 400 52 1", "type Lore Keeper", "key 257", "screen");
        assertTrue(out.contains("[chat] Could not rename 'more' to 'hello': the name is taken or invalid"), out);
        assertTrue(out.contains("[actionbar] Renamed to 'Lore Keeper'"), out);
        assertTrue(out.contains("\"Edit dialog: lore_keeper\""), out);
        JsonObject root = dialogs();
        assertFalse(root.getAsJsonObject("dialogs").has("more"));
        assertEquals("Later", screen(root, "lore_keeper").get("text").getAsString());
        assertEquals(JsonParser.parseString("""
                [ {"screen": "hello"}, {"screen": "lore_keeper", "if": [ {"type": "flag", "flag": "back"} ]} ]"""),
                root.get("start"));
        assertEquals(JsonParser.parseString("""
                [ {"text": "A", "open": "lore_keeper"},
                  {"text": "B", "if": [ {"type": "flag", "flag": "x"} ], "do": [ {"type": "open", "screen": "lore_keeper"} ],
                   "else": {"type": "open", "screen": "lore_keeper"}},
                  {"text": "C", "do": [ {"type": "open_random", "screens": ["lore_keeper", "hello"]},
                    {"type": "open_random", "screens": [ {"screen": "lore_keeper", "weight": 2} ]},
                    {"type": "open_random", "screens": "lore_keeper, hello"} ]} ]"""),
                screen(root, "hello").get("answers"));
    }

    @Test
    void popupSaveKeepsAnswerDataAndDropsElseWithItsLastCondition() {
        play("""
                { "start": [ {"screen": "hello"} ],
                  "dialogs": {
                    "hello": { "text": "Hi", "editor_pos": [10, 10], "answers": [
                      {"text": "Pay", "conditions": [ {"type": "flag", "flag": "vip"} ], "else": {"type": "deny", "message": "No"},
                       "quest_marker": "q1", "note": "keep me"},
                      {"text": "Bye", "do": {"type": "close"}} ] },
                    "more": { "text": "Later", "editor_pos": [10, 76], "answers": [ {"text": "Back", "open": "hello"} ] } } }""",
                // Answer 1 loses its condition, answer 2 goes, a new answer comes, answer 1 is retyped.
                HELLO_MENU, "click 50 55", "click 606 207", "click 627 262", "click 628 283", "click \"Add new answer\"",
                "click 400 207 1", "type Pay up", "click \"Save\"");
        assertEquals(JsonParser.parseString("""
                [ {"text": "Pay up", "quest_marker": "q1", "note": "keep me"}, {"text": "New answer"} ]"""),
                screen(dialogs(), "hello").get("answers"));
    }

    @Test
    void deleteWantsASecondClickAfterTwoSecondsOrTheDeleteKey() {
        Runnable wait = () -> {
            try {
                Thread.sleep(2100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
        String out = play(GUIDE_DIALOGS, MORE_MENU, "click 50 149", "click 50 149", "screen", wait, "click 50 149",
                // Then hello: select it with a click, press Delete.
                "click 60 60", "key 261");
        assertTrue(out.contains("text 45 147 \"Confirm delete?\""), out);
        JsonObject root = dialogs();
        assertEquals(0, root.getAsJsonObject("dialogs").size(), root.toString());
        assertEquals(0, root.getAsJsonArray("start").size());
    }

    @Test
    void togglingOffDropsTheStartEntryWithItsConditionsAndTheSilentFlag() {
        play("""
                { "start": [ {"screen": "hello", "if": [ {"type": "flag", "flag": "x"} ]}, {"screen": "more"} ],
                  "dialogs": {
                    "hello": { "text": "Hi", "editor_pos": [10, 10], "answers": [] },
                    "more": { "text": "Later", "editor_pos": [10, 76], "silent": true, "answers": [] } } }""",
                "click 145 49", "click 136 115");
        JsonObject root = dialogs();
        assertEquals(JsonParser.parseString("[ {\"screen\": \"more\"} ]"), root.get("start"));
        assertFalse(screen(root, "more").has("silent"));
    }
}

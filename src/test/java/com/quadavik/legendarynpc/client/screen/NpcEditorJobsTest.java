package com.quadavik.legendarynpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadavik.legendarynpc.Game;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NPC editor's NPC tab (presets, create template, properties, attributes, gear, model
 * picker) and Boards tab (trades, item picker, preview, save). The editor is laid out for GUI scale 2
 * (960 x 540); at the default scale 4 its model picker and board preview do not fit.
 */
class NpcEditorJobsTest {
    // Dev stands at 0.5 0 0.5 in creative; the guard (entity 3) stands in front of him; R opens the editor
    // once the key has been up for two ticks.
    static final String[] OPEN = open("guard");
    static final String BACKSPACE = "key 259", ESC = "key 256";
    // Presets view at 960 x 540: gear slots (main hand, off hand, helmet, chestplate, leggings, boots) at
    // x 556, y 44 + 20 i; the gear browser's tiles from 554 276, 18 apart, 10 a row.
    static final String HELMET_SLOT = "click 565 93", BOOTS_SLOT = "click 565 153", TILE_2 = "click 598 284";
    // Boards tab: the preview board sits at 237 172; trade card i at x 348 + 26 i, y 249 (cost icon at
    // y 252, result icon at y 285, the card's middle free); the item picker's tiles from 524 84, 23 a row.
    static final String BOARDS = """
            { "wares": { "title": "Smithy", "trades": [ { "cost": ["minecraft:emerald x2"],
                "result": "minecraft:diamond", "xp": 10, "max_sells": 2 } ] } }
            """;

    @TempDir
    Path dir;

    static String[] open(String npc) {
        return new String[] {"op", "mode creative", "gui 2", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"" + npc + "\"}",
            "look 3", "key key.legendarynpc.open_editor", "tick 2"};
    }

    @BeforeEach
    void fixture() {
        Game.config(dir, "npcs/guard/npc.json", "{ \"name\": \"Guard\", \"category\": \"Town\" }");
        Game.config(dir, "npcs/smith/npc.json", "{ \"name\": \"Smith\" }");
    }

    @Test
    void npcTabSavesGearPropertiesModelAndAttributesToNpcJsonAndTheNpc() {
        List<String> seen = new ArrayList<>();
        String out = play(OPEN, "click \"guard\"", "click \"Search gear\"", "type helmet", TILE_2, HELMET_SLOT, "screen",
                "click \"+\"", "click \"Name\"", BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, "type Sentry",
                "click \">\"", "screen", "click \"Attributes\"", "click \"Hostile: OFF\"", "click \"Max Health\"",
                BACKSPACE, BACKSPACE, "type 35", ESC, (Runnable) () -> {
                    LivingEntity npc = (LivingEntity) ServerLifecycleHooks.getCurrentServer().m_129783_().m_6815_(3);
                    seen.add(String.valueOf(ForgeRegistries.ITEMS.getKey(npc.getItemBySlot(EquipmentSlot.HEAD).m_41720_())));
                    seen.add(String.valueOf(npc.maxHealth()));
                }, "entities", "/npc debug", "quit");
        // The presets view: categories, the presets with their "+", and the preview box naming the preset shown.
        assertTrue(out.matches("(?s).*widget Button \"Town\".*widget Button \"smith\".*text 637 44 \"guard\".*"), out);
        // The model picker steps from the unknown villager to the first model, the cow.
        assertTrue(out.contains("widget EditBox \"Model\" 276 38 170 18 value=\"minecraft:cow\""), out);
        assertTrue(out.contains("text 715 67 \"Cow\""), out);
        assertTrue(out.contains("[actionbar] Saved guard\n"), out);
        assertTrue(out.contains("entity 3 legendarynpc:npc \"Sentry\""), out);
        assertTrue(out.contains("model: \"minecraft:cow\""), out);
        assertEquals(List.of("minecraft:iron_helmet", "35.0"), seen);
        JsonObject npc = json("npcs/guard/npc.json");
        assertEquals("Sentry", npc.get("name").getAsString());
        assertEquals("Town", npc.get("category").getAsString());
        JsonObject appearance = npc.getAsJsonObject("appearance"), attributes = npc.getAsJsonObject("attributes");
        assertEquals("minecraft:iron_helmet", appearance.get("helmet").getAsString());
        assertEquals("minecraft:cow", appearance.get("model").getAsString());
        assertTrue(attributes.get("hostile").getAsBoolean());
        assertEquals(35, attributes.get("max_health").getAsInt());
    }

    @Test
    void boardsTabAddsATradeFromThePickerAndSavesBoardsJson() {
        // The editor keeps the boards it last fetched per NPC id for the session (a static), so each board
        // test edits an NPC of its own.
        Game.config(dir, "npcs/armorer/npc.json", "{ \"name\": \"Armorer\" }");
        // A second board of 700 trades makes the file larger than one client-to-server packet may be.
        String trade = "{ \"cost\": [\"minecraft:emerald x1\"], \"result\": \"minecraft:bread\" }";
        Game.config(dir, "npcs/armorer/boards.json", BOARDS.strip().replaceFirst("}$",
                ", \"stock\": { \"trades\": [" + String.join(",", Collections.nCopies(700, trade)) + "] } }"));
        // Add a trade (the card after the last), pick bread twice, drop it on the new trade's result, give
        // that trade 5 XP in its popup, rename the shop, save; then open the board as a player would.
        String out = play(open("armorer"), "click \"Boards\"", "click 385 270", "click \"Search items\"", "type bread",
                "click 532 92", "click 532 92", "click 385 293", "click 385 278", BACKSPACE, "type 5", "click 100 400",
                "click \"Shop name\"", BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, BACKSPACE, "type Forge",
                "click \"Save\"", "screen", ESC, "/npc board wares", "screen", "quit");
        // The preview shows the new title and the result's count.
        assertTrue(out.matches("(?s).*text 237 161 \"Preview\".*text 388 294 \"2\".*text 290 227 \"Forge\".*"
                + "text 16 520 \"Saved\".*screen BoardScreen.*\"Forge\".*"), out);
        JsonObject wares = json("npcs/armorer/boards.json").getAsJsonObject("wares");
        assertEquals("Forge", wares.get("title").getAsString());
        assertEquals(JsonParser.parseString("""
                [ { "cost": ["minecraft:emerald x2"], "result": "minecraft:diamond", "xp": 10, "max_sells": 2 },
                  { "cost": ["minecraft:emerald x1"], "result": "minecraft:bread x2", "xp": 5 } ]"""),
                wares.get("trades"));
        assertEquals(700, json("npcs/armorer/boards.json").getAsJsonObject("stock").getAsJsonArray("trades").size());
    }

    @Test
    void propertySavePatchesTheEditedKeysBlankRemovesBadNumbersFallBackOthersStay() {
        Game.config(dir, "npcs/guard/npc.json", """
                { "name": "Guard", "title": "Captain", "appearance": { "scale": 2, "skin": "guard.png" },
                  "triggers": { "on_death": [ { "type": "message", "text": "Farewell" } ] } }
                """);
        // Right-click clears a field: the title is blanked, the scale becomes "abc", the marker offset 0.5;
        // the first eye hides the name. Esc closes the editor, which saves at once. A second save with 12.5 in
        // the whole-number roam radius is refused and leaves npc.json loadable.
        String out = play(OPEN, "click 122 67 1", "click 133 127 1", "type abc", "click 133 147 1", "type 0.5",
                "click 189 47", ESC, "tick 2", "key key.legendarynpc.open_editor", "tick 2", "click \"Attributes\"",
                "click \"Roam Radius\"", BACKSPACE, BACKSPACE, "type 12.5", ESC, "quit");
        assertTrue(out.contains("[actionbar] Saved guard"), out);
        assertTrue(out.contains("[actionbar] Could not save guard"), out);
        assertEquals(10, json("npcs/guard/npc.json").getAsJsonObject("attributes").get("roam_radius").getAsDouble());
        JsonObject npc = json("npcs/guard/npc.json");
        assertFalse(npc.has("title"), npc.toString());
        assertEquals("Guard", npc.get("name").getAsString());
        assertTrue(npc.get("name_hidden").getAsBoolean());
        assertEquals(0.5, npc.get("marker_offset").getAsDouble());
        assertEquals(1.0, npc.getAsJsonObject("appearance").get("scale").getAsDouble());
        assertEquals("guard.png", npc.getAsJsonObject("appearance").get("skin").getAsString());
        assertEquals(JsonParser.parseString("{ \"on_death\": [ { \"type\": \"message\", \"text\": \"Farewell\" } ] }"),
                npc.get("triggers"));
    }

    @Test
    void boardTradeEditsOnALeveledBoard() {
        Game.config(dir, "npcs/baker/npc.json", "{ \"name\": \"Baker\" }");
        Game.config(dir, "npcs/baker/boards.json", """
                { "bakery": { "title": "Bakery", "leveling": "unlock", "trades": [
                    { "cost": ["minecraft:emerald x2"], "result": "minecraft:bread x3", "xp": 10, "max_sells": 2, "level": 1 },
                    { "cost": ["minecraft:emerald"], "result": "minecraft:cookie", "level": 2 } ] } }
                """);
        // Trade 0's popup: XP cleared (0 drops the key; level 1 stays on a leveled board). Add a trade (level 1,
        // so the preview shows it second, before the level 2 trade), move trade 0's result onto it, delete the
        // level 2 trade (now third) from its popup, blank the shop name, "lots" as max level.
        String out = play(open("baker"), "click \"Boards\"", "click 359 278", BACKSPACE, BACKSPACE, "click 100 400",
                "click 411 270", "click 359 293", "click 385 293", "click 411 278", "click 520 318",
                "click 150 95 1", "click 150 175 1", "type lots", "click \"Save\"", "screen", "quit");
        // A blank title shows the board id.
        assertTrue(out.matches("(?s).*screen NpcEditorScreen.*\"bakery\".*"), out);
        JsonObject bakery = json("npcs/baker/boards.json").getAsJsonObject("bakery");
        assertFalse(bakery.has("title"), bakery.toString());
        assertEquals(10, bakery.get("max_level").getAsInt());
        assertEquals(JsonParser.parseString("""
                [ { "cost": ["minecraft:emerald x2"], "max_sells": 2, "level": 1 },
                  { "cost": ["minecraft:emerald x1"], "level": 1, "result": "minecraft:bread x3" } ]"""),
                bakery.get("trades"));
    }

    @Test
    void presetsCreateTemplateAndGearRefuseWhatDoesNotFit() {
        // The create view's name box is at 66 62; the gear browser's third "chestplate" is iron.
        String out = play(new String[] {"op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guard\"}", "look 3",
                "key key.legendarynpc.open_editor", "tick 2", "screen"}, OPEN[1], OPEN[2], OPEN[5], OPEN[6],
                "click \"guard\"", "click \"Create NPC template\"", "click 156 71", "type Guard", "click \"Create\"",
                "click 156 71 1", "type !!!", "click \"Create\"", "click \"Cancel\"", "click \"Search gear\"",
                "type chestplate", TILE_2, BOOTS_SLOT, "click \"smith\"", "entities", "quit");
        // In survival the key opens nothing.
        assertTrue(out.contains("[game] summoned legendarynpc:npc 3\nscreen none"), out);
        assertTrue(out.contains("[actionbar] Template already exists: guard"), out);
        assertTrue(out.contains("[actionbar] Invalid template name"), out);
        assertTrue(out.contains("sound legendarynpc:denied"), out);
        assertTrue(out.contains("[actionbar] Switched to smith"), out);
        assertTrue(out.contains("entity 3 legendarynpc:npc \"Smith\""), out);
        assertFalse(json("npcs/guard/npc.json").has("appearance"));
    }

    private String play(String[] open, Object... steps) {
        List<Object> all = new ArrayList<>(List.of(open));
        all.addAll(List.of(steps));
        return Game.play(dir, all.toArray());
    }

    private JsonObject json(String path) {
        return Game.json(dir, path);
    }
}

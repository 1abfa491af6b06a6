/*
 * Opens the editor on a guide NPC, switches to the Pose tab and clicks sliders. It then checks
 * both the drawn slider labels and the pose that npc.json holds once Escape closes the editor.
 * play writes the given npc.json first, reuses NpcEditorJobsTest.open, adds the Pose click and
 * ends with quit.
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The NPC editor's Pose tab: sliders, mirror, undo (Ctrl+Z), saved to npc.json when the editor
 * closes. GUI scale 2: each part's rotation sliders at x 16 (left column) or 196, its offset sliders 86 px
 * further, rows 16 px apart; a slider's value is (x - left - 4) / 74, rotations -180..180, offsets -0.5..0.5.
 */
class PoseTabJobsTest {
    static final String UNDO = "key ctrl+90", ESC = "key 256";

    @TempDir
    Path dir;

    String play(String npcJson, String... steps) {
        Game.config(dir, "npcs/guide/npc.json", npcJson);
        List<Object> all = new ArrayList<>(List.of(NpcEditorJobsTest.open("guide")));
        all.add("click \"Pose\"");
        all.addAll(List.of(steps));
        all.add("quit");
        return Game.play(dir, all.toArray());
    }

    JsonObject npcJson() {
        return Game.json(dir, "npcs/guide/npc.json");
    }

    @Test
    void poseTabSlidersMirrorAndUndoAreSavedToNpcJson() {
        // Head X at 66 gives (66 - 16 - 4) / 74 ≈ 0.62, about 44° on -180..180. The offset slider
        // starts at 16 + 86 = 102, so 150 gives (150 - 102 - 4) / 74 ≈ 0.59, about 0.1.
        String out = play("{ \"name\": \"Guide\" }",
                "click 66 87",                  // head X rotation 44
                "click 66 157", "click 40 173", // left arm X 44, Y -82.5
                "click 177 142",                // mirror the left arm onto the right arm
                "click 150 87",                 // head X offset 0.1 ...
                UNDO,                           // ... undone
                "screen", ESC, "tick 2");
        // The mirror copies the left arm onto the right arm with Y negated, and the label rounds
        // 82.5 to 83.
        assertTrue(out.contains("widget PoseSlider \"Y 83°\" 196 166 82 14"), out);
        // After undo the offset slider sits at its middle, value 0.5, which is offset 0.
        assertTrue(out.contains("widget PoseSlider \"X 0.00\" 102 80 82 14 value=0.5\n"), out);
        assertTrue(out.contains("[actionbar] Saved guide"), out);
        assertEquals(JsonParser.parseString("""
                { "head": {"x": 44, "y": 0, "z": 0, "offset_x": 0, "offset_y": 0, "offset_z": 0},
                  "right_arm": {"x": 44, "y": 82.5, "z": 0, "offset_x": 0, "offset_y": 0, "offset_z": 0},
                  "left_arm": {"x": 44, "y": -82.5, "z": 0, "offset_x": 0, "offset_y": 0, "offset_z": 0} }"""),
                npcJson().getAsJsonObject("appearance").get("pose"));
    }

    @Test
    void resetIsUndoneWithItsOffsetsAndAnAllZeroPoseLeavesNpcJson() {
        String out = play("{ \"name\": \"Guide\", \"appearance\": { \"pose\": { \"body\": {\"x\": 10, \"offset_y\": 0.2} } } }",
                "click \"Reset pose\"", UNDO, "screen", "click \"Reset pose\"", ESC, "tick 2");
        // Undo restores body X and offset Y together; x 282 is 196 + 86, the right column's offset
        // sliders.
        assertTrue(out.contains("widget PoseSlider \"X 10°\" 196 80"), out);
        assertTrue(out.contains("widget PoseSlider \"Y 0.20\" 282 96"), out);
        // After the second reset every part is zero, so pose is dropped and an empty appearance
        // remains.
        assertEquals(JsonParser.parseString("{ \"name\": \"Guide\", \"appearance\": {} }"), npcJson());
    }
}

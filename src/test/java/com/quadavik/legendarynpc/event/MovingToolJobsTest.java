/*
 * Drives the NPC moving tool and its route mode through scripted sessions. play opens every
 * session as an op in creative, summons the guard as entity 3, holds the tool and selects the
 * guard before adding the test's own lines. route expands one block click into a look, a click and
 * a tick, and join flattens strings and such arrays into one step list. The tests check action-bar
 * messages in order and final entity positions. points reads the guard's npc.json back from the
 * config directory to show that route edits are saved into the definition.
 */
package com.quadavik.legendarynpc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The moving tool (select, rotate, raise / lower, move, delete) and its route mode (V: add, select,
 * move, remove, clear points; V again opens the routine editor). Route clicks look first and tick between,
 * as a hand does: the mod picks the hovered point on a tick and re-arms its click latch on a tick.
 */
class MovingToolJobsTest {
    // Dev stands at 0.5 0 0.5; the first entity summoned is id 3.
    static final String GUARD_AT_3 = "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guard\"}";

    /**
     * Each test gets a fresh directory, so the guard's definition and its saved route start empty.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        // The guard has no routines at first, so route mode creates the first one that points()
        // later reads.
        Game.config(dir, "npcs/guard/npc.json", "{ \"name\": \"Guard\" }");
    }

    /**
     * The final "use 3" selects the guard, so every test starts with the tool holding it.
     */
    private String play(String... lines) {
        List<String> all = new ArrayList<>(List.of("op", "mode creative", GUARD_AT_3,
                "hold legendarynpc:npc_moving_tool", "use 3"));
        all.addAll(List.of(lines));
        all.add("quit");
        return Game.play(dir, all.toArray(String[]::new));
    }

    /** A right-click (use) or left-click (break) on a block in route mode: look, click, tick. */
    private static String[] route(String click, String block) {
        // A right-click is a bare "use" on the looked-at block, while a left-click names the block
        // to break. The trailing tick lets the hovered point be picked and the click latch re-arm
        // before the next click.
        return new String[]{"look " + block, click.equals("use") ? "use" : "break " + block, "tick"};
    }

    /**
     * Each part must be a String or a String[]. Any other type fails the cast with a
     * ClassCastException.
     */
    private static String[] join(Object... parts) {
        List<String> out = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof String s) out.add(s);
            else out.addAll(List.of((String[]) p));
        }
        return out.toArray(String[]::new);
    }

    /**
     * Reads the points of the first routine, which will throw if the file has no routines.
     */
    private JsonArray points() throws IOException {
        String json = Files.readString(dir.resolve("config/legendarynpc/npcs/guard/npc.json"));
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("routines").get(0).getAsJsonObject()
                .getAsJsonArray("points");
    }

    @Test
    void toolMovesTheNpcAndEditsItsRoute() throws IOException {
        // "use 4 -1 0" puts the NPC on top of block 4 -1 0, at its centre 4.50 0.00 0.50.
        String out = play(join(
                // Attack held over two ticks rotates; crouch + attack raises, crouch + use lowers.
                "attack 3", "attack 3", "sneak on", "attack 3", "use 3", "sneak off",
                "use 4 -1 0", "entities",
                "key key.legendarynpc.route_mode",
                route("use", "3 -1 0"), route("use", "0 -1 3"), // add two points
                route("use", "3 -1 0"), route("use", "-3 -1 0"), // select point 1, move it
                route("break", "-3 -1 0"), // left-click removes it
                route("use", "2 -1 -2"), "sneak on", "key 261", "sneak off", // Shift+Delete clears
                "key key.legendarynpc.route_mode", "screen", "key 256",
                "sneak on", "key key.legendarynpc.route_mode", "sneak off", "key 261", "entities"));
        String[] expected = {
            "[actionbar] NPC Guard selected. Right-click a block to move it.\nsound legendarynpc:select_npc",
            "[actionbar] Rotating Guard: 4°", "[actionbar] NPC offset: 0.10", "[actionbar] NPC offset: 0.00",
            "[actionbar] NPC moved.\nsound legendarynpc:teleport", "entity 3 legendarynpc:npc \"Guard\" 4.50 0.00 0.50",
            "[actionbar] Route mode: right-click blocks to add points, V for the routine menu, Shift+V to leave",
            "[actionbar] Point 1 added (1 total)", "[actionbar] Point 2 added (2 total)",
            "[actionbar] Point 1 selected. Right-click a block to move it.", "[actionbar] Point 1 moved",
            "[actionbar] Point 1 removed", "[actionbar] Point 2 added (2 total)", "[actionbar] Route cleared",
            "screen RoutineEditorScreen", "[actionbar] Move mode", "[actionbar] NPC removed\nsound legendarynpc:unselect_npc"};
        // Each search starts where the previous expectation matched, so the expectations must
        // appear in this order. Messages that repeat, such as "Point 2 added (2 total)", are
        // matched at successive places.
        int at = 0;
        for (String e : expected) {
            at = out.indexOf(e, at);
            assertTrue(at >= 0, e + "\n" + out);
        }
        // After the delete, no later listing may show the guard.
        assertFalse(out.substring(out.lastIndexOf("NPC removed")).contains("entity 3"), out);
        // The clear is written to the definition file as an empty points array.
        assertEquals(0, points().size());
    }

    @Test
    void routePointsGoWhereClickedAndCrouchInsertsAfterTheSelectedOne() throws IOException {
        // Two points are added and the first is selected. A crouched click then inserts a new
        // point after it, as point 2 of 3, and the new point stays selected, so Delete removes it.
        String out = play(join("key key.legendarynpc.route_mode",
                route("use", "3 -1 0"), route("use", "0 -1 3"), route("use", "3 -1 0"), // select point 1
                "sneak on", route("use", "-3 -1 0"), "sneak off", // insert after it, stays selected
                "key 261")); // Delete removes the selected (inserted) point
        assertTrue(out.contains("[actionbar] Point 2 added (3 total)"), out);
        assertTrue(out.contains("[actionbar] Point 2 removed"), out);
        JsonArray points = points();
        assertEquals(2, points.size());
        // Points are stored at block centres: block x 3 becomes 3.5.
        assertEquals(3.5, points.get(0).getAsJsonObject().get("x").getAsDouble());
        assertEquals(3.5, points.get(1).getAsJsonObject().get("z").getAsDouble());
        // y is the top of the clicked block at -1, which is 0.
        assertEquals(0.0, points.get(1).getAsJsonObject().get("y").getAsDouble());
    }

    @Test
    void rotateOffsetAndDeleteWaitOutsideRouteModeAndACrouchedUseLowersInsteadOfMoving() {
        String out = play("key key.legendarynpc.route_mode", "attack 3", "attack 3", "sneak on", "attack 3",
                "sneak off", "key 261", "sneak on", "key key.legendarynpc.route_mode", "use 2 -1 2", "sneak off",
                "entities");
        // The route-mode part of the log ends at the "Move mode" message shown on leaving with
        // Shift+V.
        String inRouteMode = out.substring(0, out.indexOf("[actionbar] Move mode"));
        assertFalse(inRouteMode.contains("Rotating") || inRouteMode.contains("NPC offset")
                || inRouteMode.contains("NPC removed"), out);
        // The crouched use comes after leaving route mode, so it lowers the NPC by 0.10, below
        // ground, instead of moving it to 2 -1 2.
        assertTrue(out.indexOf("[actionbar] NPC offset: -0.10 (in ground, gravity off)") > inRouteMode.length(), out);
        assertFalse(out.contains("NPC moved"), out);
        assertTrue(out.contains("entity 3 legendarynpc:npc \"Guard\" 0.00 -0.10 3.00"), out);
    }

    @Test
    void secondClickDeselectsAndPuttingTheToolAwayReleases() {
        // The second use deselects the guard. After the swap to air and back, a block click must
        // not move anything, because nothing is selected.
        String out = play("use 3", "use 3", "hold minecraft:air", "tick", "hold legendarynpc:npc_moving_tool",
                "use 4 -1 0", "entities");
        assertTrue(out.contains("[actionbar] NPC Guard deselected.\nsound legendarynpc:unselect_npc"), out);
        assertFalse(out.contains("NPC moved."), out);
        assertTrue(out.contains("entity 3 legendarynpc:npc \"Guard\" 0.00 0.00 3.00"), out);
    }

    @Test
    void routeModeNeedsCreativeOrOpAndTheRoutineEditorCreative() {
        // Dev starts without op. Route mode is refused in survival until op is given, so its
        // message appears once. The next press would open the routine editor, but survival keeps
        // the screen closed.
        String out = Game.play(dir, GUARD_AT_3, "mode creative", "hold legendarynpc:npc_moving_tool", "use 3",
                "mode survival", "key key.legendarynpc.route_mode", "op", "key key.legendarynpc.route_mode",
                "key key.legendarynpc.route_mode", "screen", "quit");
        assertEquals(1, out.split("Route mode: right-click", -1).length - 1, out);
        assertTrue(out.contains("screen none"), out);
    }
}

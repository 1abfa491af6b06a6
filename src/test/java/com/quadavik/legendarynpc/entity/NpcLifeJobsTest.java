/*
 * Runs scripted game sessions and checks NPC behaviour over ticks, using the returned text log and
 * the saved world file. Each test writes NPC definitions as JSON with Game.config, summons them by
 * DefinitionId, and feeds tick, tp and attack commands to Game.play. It then looks for substrings
 * in the output, counts them, or checks their order. The helpers positions, distance and health
 * read entity lines and the world.snbt snapshot. Looping tests call deleteWorld after each row, so
 * a row never starts from the world that the previous row saved.
 */
package com.quadavik.legendarynpc.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** NPC life over ticks (triggers, animation sounds, routines, follow, fighting, roaming, looking, transform). */
class NpcLifeJobsTest {
    /**
     * A vulnerable guard with 4 health, so two hits finish it: the test expects ouch, ouch, then
     * fallen. The proximity radius of 4 covers Dev at z 8, two blocks from the guard at z 10. The
     * idle sound's 20-tick period means 25 ticks are enough to hear it at least once.
     */
    static final String GUARD = """
            { "name": "Guard", "attributes": { "vulnerable": true, "max_health": 4 },
              "triggers": {
                "on_hurt": [ { "type": "play_sound", "sound": "test:ouch" } ],
                "on_death": [ { "type": "play_sound", "sound": "test:fallen" }, { "type": "set_flag", "flag": "slain" } ],
                "on_proximity": { "radius": 4, "do": [ { "type": "play_sound", "sound": "test:hello" } ] } },
              "animation_sounds": [ { "animation": "idle", "sound": "legendarynpc:blab2", "period_ticks": 20 } ] }
            """;
    /**
     * A walker with a single-point patrol whose arrival plays test:arrived, and an on_time entry
     * at day time 150. After 200 ticks the walker is expected within 1.5 blocks of the point's
     * block centre, 10.5 20.5.
     */
    static final String WALKER = """
            { "name": "Walker", "attributes": { "roam_speed": 0.3 },
              "triggers": { "on_time": [ { "at": "150", "do": [ { "type": "play_sound", "sound": "test:chime" } ] } ] },
              "routines": [ { "name": "patrol", "points": [
                { "x": 10, "y": 0, "z": 20, "do": [ { "type": "play_sound", "sound": "test:arrived" } ] } ] } ] }
            """;

    /**
     * JUnit gives each test a fresh directory, which holds both the written config and the
     * world.snbt that a session leaves behind.
     */
    @TempDir
    Path dir;

    @Test
    void npcsRunTheirTriggersSoundsAndRoutinesOverTicks() {
        Game.config(dir, "npcs/guard/npc.json", GUARD);
        Game.config(dir, "npcs/walker/npc.json", WALKER);
        // The guard is summoned first, so it is entity 3, and both "attack 3" lines hit it. "tp
        // 0.5 0 8" brings Dev inside its proximity radius after the first 25 ticks have sounded
        // the idle loop.
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 10 {DefinitionId:\"guard\"}",
                "summon legendarynpc:npc 10 0 0 {DefinitionId:\"walker\"}", "tick 25", "tp 0.5 0 8", "tick 10",
                "attack 3", "attack 3", "/npc flag get guard slain", "entities", "tick 200", "entities", "quit");
        assertTrue(out.contains("sound legendarynpc:blab2\n"), out);
        assertTrue(out.contains("sound test:hello\n"), out);
        // One contiguous block pins the order: both hurt sounds, then the on_death actions in
        // their listed order, before the flag query reports the flag they set.
        assertTrue(out.contains("sound test:ouch\nsound test:ouch\nsound test:fallen\n[cmd] guard / slain = 1\n"), out);
        // The entities listing quotes names, so a missing "Guard" shows the killed NPC was
        // removed.
        assertFalse(out.contains("\"Guard\""), out);
        // The walker walks its route to 10 0 20 and runs the point's actions; at day time 150 its on_time fires.
        assertTrue(out.indexOf("sound test:chime") > out.indexOf("slain = 1"), out);
        assertTrue(out.contains("sound test:arrived"), out);
        // Index 1 is the second entities listing, taken after the 200 ticks. Index 0 is the
        // listing taken just after the kill.
        double[] walker = positions(out, "Walker").get(1);
        // This is a horizontal check only: y is ignored and the distance is taken in x and z
        // alone.
        assertTrue(Math.hypot(walker[0] - 10.5, walker[2] - 20.5) < 1.5, out);
    }

    @Test
    void proximityTriggersFollowRefireRepeatAndCooldown() {
        // Dev walks in (z 8 is 2 blocks from the guard), out, and in again.
        for (Object[] row : new Object[][]{
                // Fires on entering; a re-entry inside the cooldown does not; one after it does.
                {"\"cooldown\": 60", "tick 20|tp 0.5 0 -20|tick 10|tp 0.5 0 8|tick 20|tp 0.5 0 -20|tick 60|tp 0.5 0 8|tick 20", 2},
                // repeat fires while Dev stays, once per cooldown (checks every 10 ticks).
                {"\"repeat\": true, \"cooldown\": 30", "tick 105", 4},
                // Without refire it fires once ever for the player.
                {"\"refire\": false, \"cooldown\": 10", "tick 20|tp 0.5 0 -20|tick 30|tp 0.5 0 8|tick 20", 1}}) {
            // Each row's text is spliced into the on_proximity object beside the fixed radius and
            // sound. In the repeat row, 105 ticks with a 30-tick cooldown give fires near ticks 0,
            // 30, 60 and 90, which is four.
            Game.config(dir, "npcs/guard/npc.json", "{ \"name\": \"Guard\", \"triggers\": { \"on_proximity\": { \"radius\": 4, "
                    + row[0] + ", \"do\": [ { \"type\": \"play_sound\", \"sound\": \"test:hello\" } ] } } }");
            // Every row begins with Dev already inside the radius, so the entering fire happens
            // before the row's own steps.
            List<String> lines = new ArrayList<>(List.of("op", "summon legendarynpc:npc 0 0 10 {DefinitionId:\"guard\"}",
                    "tp 0.5 0 8"));
            // The pipe is escaped because split takes a regex, and an unescaped pipe would split
            // between every character.
            lines.addAll(List.of(((String) row[1]).split("\\|")));
            lines.add("quit");
            String out = Game.play(dir, lines.toArray(new String[0]));
            // Occurrences are counted as pieces minus one. The -1 limit keeps trailing empty
            // pieces, so a match at the very end still counts: "aXbX" splits to three pieces,
            // giving two.
            assertEquals(row[2], out.split("sound test:hello", -1).length - 1, row[0] + "\n" + out);
            // Without this, the next row's session would load this row's saved world along with
            // its NPC and Dev's position.
            deleteWorld();
        }
    }

    @Test
    void onTimeWaitsForItsDayTimeAndHurtTriggersRunOnAnInvulnerableNpc() {
        Game.config(dir, "npcs/bell/npc.json", """
                { "name": "Bell", "triggers": { "on_time": [ { "at": "100", "do": [ { "type": "play_sound", "sound": "test:chime" } ] } ],
                  "on_hurt": [ { "type": "play_sound", "sound": "test:ouch" } ] } }
                """);
        // Ticking 80 and then printing the debug line gives a marker in the log: the chime must
        // appear after it, so it must not fire during those first 80 ticks.
        List<String> lines = new ArrayList<>(List.of("op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"bell\"}", "tick 80",
                "/npc debug"));
        // Twelve hits on entity 3, the bell.
        for (int i = 0; i < 12; i++) lines.add("attack 3");
        lines.addAll(List.of("tick 20", "entities", "quit"));
        String out = Game.play(dir, lines.toArray(new String[0]));
        assertTrue(out.indexOf("sound test:chime") > out.indexOf("[cmd] id: bell"), out);
        // The on_time entry fires exactly once, not on every tick past its day time.
        assertEquals(1, out.split("sound test:chime", -1).length - 1, out);
        // Not vulnerable: twelve hits of 2 run on_hurt twelve times and leave the 20 health whole.
        assertEquals(12, out.split("sound test:ouch", -1).length - 1, out);
        assertTrue(out.contains("\"Bell\""), out);
    }

    @Test
    void followingFightingRoamingLookingAndTransforming() throws IOException {
        // Each row: the NPC's definition, Dev's lines after it is summoned at 0 0 3 (entity 3), and a check.
        for (Object[] row : new Object[][]{
                {"\"follow\": true, \"follow_radius\": 20, \"roam_speed\": 0.3", "tp 10 0 12|tick 100",
                        (Check) (out, world) -> assertTrue(distance(positions(out, "Npc").get(0), 10, 12) < 3, out)},
                {"\"hostile\": true, \"roam_speed\": 0.3, \"attack_damage\": 3", "tick 60",
                        (Check) (out, world) -> assertTrue(health(world) < 20, world)},
                {"\"retaliate\": true, \"vulnerable\": true, \"roam_speed\": 0.3", "attack 3|tick 60",
                        (Check) (out, world) -> assertTrue(health(world) < 20, world)},
                {"\"vulnerable\": true, \"roam_speed\": 0.3", "attack 3|tick 60",
                        (Check) (out, world) -> assertEquals(20.0, health(world), world)},
                {"\"attack_targets\": \"cow\", \"roam_speed\": 0.3, \"attack_damage\": 5", "summon minecraft:cow 5 0 6|tick 150",
                        (Check) (out, world) -> assertFalse(out.contains("minecraft:cow \"Cow\""), out)},
                {"\"roam\": true, \"roam_radius\": 3, \"roam_interval\": 1, \"roam_speed\": 0.3",
                        "tick 60|entities|tick 60|entities|tick 60|entities|tick 60|entities|tick 60|entities",
                        (Check) (out, world) -> {
                            // This gathers every listing of the roaming NPC: five in the row's
                            // steps plus the final one, six in all.
                            List<double[]> at = positions(out, "Npc");
                            // The roam_radius of 3 around the block centre 0.5 3.5 is allowed one
                            // extra block of slack.
                            assertTrue(at.stream().allMatch(p -> distance(p, 0.5, 3.5) <= 4), out);
                            // At least one sample must lie more than half a block from the spawn
                            // point, which proves the NPC did move.
                            assertTrue(at.stream().anyMatch(p -> distance(p, 0, 3) > 0.5), out);
                        }},
                // Standing at 3 0 5, the NPC turns to Dev at 0.5 0 0.5 (yaw 151 or so).
                {"\"looks_at_player\": true", "tick 400", (Check) (out, world) -> {
                    // The pattern forbids a closing brace between Yaw and DefinitionId, so it
                    // takes the yaw from the NPC's own compound and not from Dev's.
                    Matcher m = Pattern.compile("Yaw:([-0-9.]+)f[^}]*DefinitionId").matcher(world);
                    assertTrue(m.find(), world);
                    // floorMod brings negative yaws into 0 to 359 before comparing with a
                    // tolerance of 15. For example, -209 rounds and wraps to 151.
                    assertEquals(151, Math.floorMod(Math.round(Float.parseFloat(m.group(1))), 360), 15, world);
                }}}) {
            // Each row's attribute text becomes the whole attributes object of a fresh "Npc"
            // definition.
            Game.config(dir, "npcs/npc/npc.json", "{ \"name\": \"Npc\", \"attributes\": { " + row[0] + " } }");
            // The looking row stands the NPC at 3 0 5 so that it faces Dev at a distinct yaw.
            // Every other row spawns at 0 0 3 as entity 3.
            String at = row[0].toString().contains("looks_at") ? "3 0 5" : "0 0 3";
            List<String> lines = new ArrayList<>(List.of("op", "summon legendarynpc:npc " + at + " {DefinitionId:\"npc\"}"));
            lines.addAll(List.of(((String) row[1]).split("\\|")));
            // A final entities listing records the last positions. The world file is read only
            // after quit, once the session has saved it.
            lines.addAll(List.of("entities", "quit"));
            String out = Game.play(dir, lines.toArray(new String[0]));
            ((Check) row[2]).check(out, Files.readString(dir.resolve("world.snbt")));
            // The next row would otherwise load this world, with Dev's lowered health and the old
            // NPC.
            deleteWorld();
        }
        // Hurting the shifter replaces it with a cow named Bessie with 6 health.
        Game.config(dir, "npcs/shifter/npc.json", "{ \"name\": \"Shifter\", \"triggers\": { \"on_hurt\": [ { \"type\": "
                + "\"transform\", \"entity\": \"minecraft:cow\", \"name\": \"Bessie\", \"health\": 6 } ] } }");
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"shifter\"}", "attack 3",
                "entities", "quit");
        // The cow gets the next id, 4, at the NPC's position, and the NPC's own name no longer
        // appears.
        assertTrue(out.contains("entity 4 minecraft:cow \"Bessie\" 0.00 0.00 3.00"), out);
        assertFalse(out.contains("Shifter\""), out);
    }

    /**
     * This is the per-row check, which receives the session output and the text of the saved
     * world.snbt.
     */
    interface Check {
        void check(String out, String world);
    }

    /**
     * A missing file is not an error. An IOException becomes an AssertionError, so the test fails
     * at this point.
     */
    private void deleteWorld() {
        try {
            Files.deleteIfExists(dir.resolve("world.snbt"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns x, y and z for every entity line carrying exactly this quoted name, in log order.
     * The list is empty if there are none, so a later get(...) would throw.
     */
    static List<double[]> positions(String out, String name) {
        List<double[]> at = new ArrayList<>();
        // The name is put into the regex unescaped, so it must not hold regex metacharacters.
        Matcher m = Pattern.compile("entity \\d+ \\S+ \"" + name + "\" (\\S+) (\\S+) (\\S+)").matcher(out);
        while (m.find()) at.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3))});
        return at;
    }

    /**
     * Horizontal distance only: p[1], the height, is ignored.
     */
    static double distance(double[] p, double x, double z) {
        return Math.hypot(p[0] - x, p[2] - z);
    }

    /** Dev's health in the saved world. */
    static double health(String world) {
        // The lazy match takes the first Health after the player compound opens. Only digits and
        // dots are accepted, and the assertion fails when there is no match.
        Matcher m = Pattern.compile("player:\\{.*?Health:([0-9.]+)f").matcher(world);
        assertTrue(m.find(), world);
        return Double.parseDouble(m.group(1));
    }
}

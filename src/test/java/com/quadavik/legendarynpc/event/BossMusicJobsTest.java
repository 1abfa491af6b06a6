/*
 * Checks boss music through scripted sessions. The fixture writes an ogre whose "Fight" answer
 * turns it into a cow armed with a track, plus a hostile assassin. play prepends the FIGHT steps
 * that run that dialog and appends quit. Each test checks where the start and stop sound lines
 * fall relative to entity listings and death messages. It also checks that the start line appears
 * only once, so the track is never restarted.
 */
package com.quadavik.legendarynpc.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boss music. A mob armed for it (by a transform action's "music", or carrying the armed NBT) plays
 * its track on the client while Dev is near; the track fades out and stops when the mob or Dev dies.
 */
class BossMusicJobsTest {
    /**
     * The transform gives the cow 3 health and a music radius of 16, so Dev at spawn, about 2.5
     * blocks away, is well inside it.
     */
    static final String OGRE_DIALOGS = """
            { "start": [ { "screen": "hello" } ],
              "dialogs": { "hello": { "text": "You dare?", "answers": [ { "text": "Fight", "do": [
                { "type": "transform", "entity": "minecraft:cow", "health": 3, "name": "Ogre Beast",
                  "music": "minecraft:music.dragon", "music_radius": 16 } ] } ] } } }
            """;
    /**
     * The trailing newline makes each constant match a whole log line, so MUSIC never matches
     * inside STOPPED.
     */
    static final String MUSIC = "sound minecraft:music.dragon\n";
    static final String STOPPED = "sound stopped minecraft:music.dragon\n";
    // Dev talks to the ogre (id 3) and picks "Fight": the ogre becomes the cow 4.
    static final String[] FIGHT = {"summon legendarynpc:npc 0 0 3 {DefinitionId:\"ogre\"}", "use 3", "click 240 135",
        "key 49", "tick 20"};

    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        Game.config(dir, "npcs/ogre/npc.json", "{ \"name\": \"Ogre\" }");
        Game.config(dir, "npcs/ogre/dialogs.json", OGRE_DIALOGS);
        Game.config(dir, "npcs/assassin/npc.json",
                "{ \"name\": \"Assassin\", \"attributes\": { \"hostile\": true, \"attack_damage\": 100 } }");
    }

    /**
     * The steps are laid out as FIGHT, then the caller's lines, then quit, in one array.
     */
    private String play(String... lines) {
        String[] all = new String[FIGHT.length + lines.length + 1];
        System.arraycopy(FIGHT, 0, all, 0, FIGHT.length);
        System.arraycopy(lines, 0, all, FIGHT.length, lines.length);
        all[all.length - 1] = "quit";
        return Game.play(dir, all);
    }

    @Test
    void musicPlaysForTheTransformedBossAndStopsWhenItDies() {
        String out = play("entities", "tick 20", "attack 4", "attack 4", "entities", "tick 60");
        // The music line comes directly before the first listing, so it starts during the FIGHT
        // ticks, before any attack.
        assertTrue(out.contains(MUSIC + "entity 1 minecraft:player \"Dev\" 0.50 0.00 0.50\n"
                + "entity 4 minecraft:cow \"Ogre Beast\" 0.00 0.00 3.00\n"), out);
        assertFalse(out.contains("entity 4 minecraft:cow \"Ogre Beast\" 0.00 0.00 3.00\n[game] stopped"), out);
        // The stop comes after the last Dev listing, which is taken after the two attacks kill the
        // cow.
        assertTrue(out.indexOf(STOPPED) > out.lastIndexOf("entity 1 "), out);
        assertEquals(1, out.split(MUSIC, -1).length - 1, out);
    }

    @Test
    void musicStopsWhenDevDies() {
        // Survival mode lets the assassin's 100 damage kill Dev, and the stop line must follow the
        // death message directly.
        String out = play("mode survival", "summon legendarynpc:npc 1 0 1 {DefinitionId:\"assassin\"}", "tick 80");
        assertTrue(out.contains("[game] Dev died\n" + STOPPED), out);
        assertEquals(1, out.split(MUSIC, -1).length - 1, out);
    }

    @Test
    void anArmedMobPlaysOnlyWithinItsRadiusAndStopsPastAQuarterMore() {
        // Radius 4: starts within 4 blocks, keeps playing up to 5, stops beyond.
        String out = Game.play(dir, "summon minecraft:cow 0 0 6 {ForgeData:{LegendaryNpcMusic:\"minecraft:music.dragon\","
                + "LegendaryNpcMusicRadius:4.0d}}", "tick 20", "entities", "tp 0 0 2.5", "tick 20", "entities",
                "tp 0 0 1.5", "tick 80", "entities", "tp 0 0 0.5", "tick 80", "quit");
        // Dev's listings mark the phases. At 0.5 0.5 Dev is about 5.52 from the cow at 0 6, which
        // is beyond 5. At z 2.5 the distance is 3.5, within 4, so the track starts. At z 1.5 it is
        // 4.5, which keeps playing, and at z 0.5 it is 5.5, which stops it.
        int far = out.indexOf("\"Dev\" 0.50 0.00 0.50"), near = out.indexOf("\"Dev\" 0.00 0.00 2.50");
        int edge = out.indexOf("\"Dev\" 0.00 0.00 1.50");
        assertTrue(far > 0 && near > far && edge > near, out);
        // The track starts during the ticks spent at 3.5 blocks, after the far listing but before
        // the near one.
        assertTrue(out.indexOf(MUSIC) > far && out.indexOf(MUSIC) < near, out);
        assertTrue(out.indexOf(STOPPED) > edge, out);
        assertEquals(1, out.split(MUSIC, -1).length - 1, out);
    }
}

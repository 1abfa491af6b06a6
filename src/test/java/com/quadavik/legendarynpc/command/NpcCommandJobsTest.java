/*
 * Checks the operator-only `/npc` commands that act on one NPC: `set` swaps the definition of the
 * NPC Dev looks at, `debug` prints its state, `dialog` opens a named screen, and `open_config`
 * opens the config folder. Each test writes config files into a fresh temp game dir, then feeds
 * `Game.play` a script of console inputs and `Runnable` steps. It then searches the returned
 * transcript for `[cmd]`, `[cmd-error]`, entity and screen lines. The `op` step must come before
 * any `/npc` line, because the commands need permission level 2.
 */
package com.quadavik.legendarynpc.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.quadavik.legendarynpc.Game;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** `/npc set`, `/npc dialog`, `/npc debug`, `/npc open_config`. */
class NpcCommandJobsTest {
    /**
     * The guard's dialogs. "hello" is the start screen and "second" is reached only by naming it.
     * "quiet" is silent and only sets the guard's flag "met" to 1 when it opens.
     */
    static final String DIALOGS = """
            { "start": [ { "screen": "hello" } ],
              "dialogs": {
                "hello":  { "text": "Halt!", "answers": [ { "text": "Bye", "do": [ { "type": "close" } ] } ] },
                "second": { "text": "Again?", "answers": [ { "text": "Yes" } ] },
                "quiet":  { "silent": true, "on_open": [ { "type": "set_flag", "flag": "met", "value": 1 } ] } } }
            """;
    // Dev stands at 0.5 0 0.5 facing +z; the first entity summoned is id 3 (1 is Dev, 2 Dev's client player).
    static final String GUARD_AT_3 = "summon legendarynpc:npc 0 0 3 {DefinitionId:\"guard\"}";

    /**
     * JUnit gives each test an empty directory, so config and saved state never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void fixture() {
        // Only the guard gets a dialogs.json; the smith exists only as a definition that `/npc
        // set` can switch to.
        Game.config(dir, "npcs/guard/npc.json", "{ \"name\": \"Guard\" }");
        Game.config(dir, "npcs/guard/dialogs.json", DIALOGS);
        Game.config(dir, "npcs/smith/npc.json", "{ \"name\": \"Smith\" }");
    }

    @Test
    void setSwapsTheLookedAtNpcsDefinition() {
        // The script summons the guard as id 3, looks at it, swaps it to smith, then tries an
        // unknown id. It lists entities before and after a reload, so the swap can be checked both
        // before and after the definitions are reapplied.
        String out = Game.play(dir, "op", GUARD_AT_3, "look 3", "/npc set smith", "/npc set nobody", "entities",
                "/npc reload", "entities", "quit");
        assertTrue(out.contains("[cmd] Set NPC to 'smith' (Smith)"), out);
        assertTrue(out.contains("[cmd-error] No NPC definition 'nobody'. Try /npc reload."), out);
        // The new id is kept on the NPC, so a reload applies smith again.
        assertTrue(out.contains("[cmd] Loaded 2 definition(s), reapplied to 1 NPC(s)."), out);
        assertFalse(out.contains("\"Guard\" 0.00"), out);
        // Splitting with limit -1 gives one more piece than there are matches, so 3 pieces means
        // the smith entity line appears exactly twice, once for each `entities` listing.
        assertEquals(3, out.split("entity 3 legendarynpc:npc \"Smith\"", -1).length, out);
    }

    @Test
    void setAndDebugTakeTheNearestNpcOnTheViewRayWithin8Blocks() {
        // The guard at z 3 stands in front of the smith at z 5; a guard 10 blocks away is out of reach.
        String out = Game.play(dir, "op", GUARD_AT_3, "summon legendarynpc:npc 0 0 5 {DefinitionId:\"smith\"}",
                "/npc debug", "tp 0.5 0 -9", "look 0 1 1", "/npc set smith", "/npc debug", "quit");
        // The first debug reports the guard at z 3, not the smith behind it at z 5, so the nearer
        // NPC on the ray wins.
        assertTrue(out.contains("[cmd] Guard\n[cmd] id: guard\n[cmd] pos: 0 0 3\n"), out);
        // After the teleport to z -9, both NPCs are more than 8 blocks away, so `set` and `debug`
        // each print the same error back to back.
        assertTrue(out.contains("[cmd-error] Look at an NPC within 8 blocks.\n[cmd-error] Look at an NPC within 8 blocks."),
                out);
        // No "Set NPC" line at all shows that the out-of-reach `set` did not fall back to some
        // other NPC.
        assertFalse(out.contains("Set NPC"), out);
    }

    @Test
    void npcCommandsNeedPermission2() {
        // The first debug runs before `op` and is rejected as an unknown command; after `op` the
        // same line reaches the look check.
        String out = Game.play(dir, "/npc debug", "op", "/npc debug", "quit");
        assertTrue(out.contains("[cmd-error] Unknown or incomplete command"), out);
        assertTrue(out.contains("[cmd-error] Look at an NPC within 8 blocks."), out);
    }

    @Test
    void dialogOpensTheScreenAtTheNpc() {
        // The dialog is sent to the player Dev and is tied to the guard entity, opening at
        // "second" instead of the start screen.
        String out = Game.play(dir, "op", GUARD_AT_3, "/npc dialog Dev guard second", "click 240 135", "screen", "quit");
        assertTrue(out.contains("screen DialogScreen"), out);
        assertTrue(out.contains("\"▶ Guard\""), out);
        assertTrue(out.contains("\"Again?\""), out);
        assertFalse(out.contains("Halt!"), out);
    }

    @Test
    void dialogRefusesUnknownScreensPlayersAndFarNpcs() {
        // Each row pairs a script line with the error it must print. The last row first moves Dev
        // to z 30, 27 blocks from the guard, which is beyond the 16-block search.
        for (List<String> row : List.of(
                List.of("/npc dialog @s guard nope", "[cmd-error] No screen 'nope' in 'guard'."),
                List.of("/npc dialog @s ghost hello", "[cmd-error] No screen 'hello' in 'ghost'."),
                List.of("/npc dialog Nobody guard hello", "[cmd-error] No player was found"),
                List.of("tp 0 0 30\n/npc dialog @p guard hello", "[cmd-error] No loaded 'guard' NPC within 16 blocks of Dev."))) {
            // The row text is joined and split on newlines, so a row that holds two commands
            // becomes two separate inputs.
            String out = Game.play(dir, ("op\n" + GUARD_AT_3 + "\n" + row.get(0) + "\nscreen\nquit").split("\n"));
            assertTrue(out.contains(row.get(1)), row.get(0) + "\n" + out);
            // After every refusal, no screen may be left open.
            assertTrue(out.contains("screen none"), out);
        }
    }

    @Test
    void dialogOnASilentScreenOnlyRunsItsOnOpen() {
        // The silent screen opens nothing, but its on_open still sets the guard's flag, which
        // `/npc flag get` then reads back.
        String out = Game.play(dir, "op", GUARD_AT_3, "/npc dialog Dev guard quiet", "screen", "/npc flag get guard met",
                "quit");
        assertTrue(out.contains("screen none"), out);
        assertTrue(out.contains("[cmd] guard / met = 1"), out);
    }

    @Test
    void debugTellsAMissingDefinition() {
        // "ghost" has no npc.json, so debug still names the id but marks the definition as
        // missing.
        String out = Game.play(dir, "op", "summon legendarynpc:npc 0 0 3 {DefinitionId:\"ghost\"}", "/npc debug", "quit");
        assertTrue(out.contains("[cmd] id: ghost (definition missing)"), out);
    }

    @Test
    void openConfigOpensTheNpcsFolder() {
        // The absolute path is what `open_config` prints, so the expected line can be built from
        // it.
        Path npcs = dir.resolve("config/legendarynpc/npcs").toAbsolutePath();
        // The `Runnable` deletes the folder mid-game, after startup created it, so the command
        // must recreate the folder before opening it.
        String out = Game.play(dir, "op", (Runnable) () -> deleteTree(npcs), "/npc open_config", "quit");
        assertTrue(out.contains("open " + npcs + "\n"), out);
        assertTrue(Files.isDirectory(npcs));
    }

    /**
     * Deletes a directory tree. Reverse path order puts every child before its parent, because
     * `Files.delete` fails on a directory that is not empty.
     */
    private static void deleteTree(Path root) {
        try (var files = Files.walk(root)) {
            for (Path p : files.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        } catch (IOException e) {
            // The error is rethrown unchecked so this can run inside a `Runnable` step.
            throw new UncheckedIOException(e);
        }
    }
}

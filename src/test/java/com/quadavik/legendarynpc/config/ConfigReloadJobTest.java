/*
 * Checks config loading at server start and on `/npc reload` by running scripted games whose
 * `Runnable` steps rewrite or delete config files between inputs. A reload reports how many
 * definitions loaded and how many live NPCs got them reapplied. It lists up to 20 failed files
 * with their parse errors and keeps the last good version of a broken npc.json. It also drops
 * client texture caches, so a newly added skin is read. Startup also creates the config folders
 * and a sample advancement_triggers.json.
 */
package com.quadavik.legendarynpc.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.quadavik.legendarynpc.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config load at server start and `/npc reload`. */
class ConfigReloadJobTest {
    /**
     * The keeper NPC, summoned in front of Dev, that each reload should reapply to.
     */
    static final String SUMMON = "summon legendarynpc:npc 0 0 3 {DefinitionId:\"keeper\"}";

    @TempDir
    Path dir;

    @Test
    void reloadReportsErrorsKeepsTheLastGoodDefinitionAndClearsClientCaches() throws IOException {
        // The skin file does not exist yet, so the first load caches the keeper as having no skin.
        Game.config(dir, "npcs/keeper/npc.json", "{ \"name\": \"Keeper\", \"appearance\": { \"skin\": \"skin.png\" } }");
        // Between the first tick and the reload, npc.json is cut off mid-object and the skin PNG
        // appears.
        String out = Game.play(dir, "op", SUMMON, "tick", (Runnable) () -> {
            Game.config(dir, "npcs/keeper/npc.json", "{ \"name\": \"Broken\"");
            skin(dir.resolve("config/legendarynpc/npcs/keeper/skin.png"));
        }, "/npc reload", "tick", "entities", "quit");
        // The count stays at 1 because the broken file is skipped and the old keeper definition is
        // kept. The error names the file relative to the npcs folder.
        assertTrue(out.contains("[cmd] Loaded 1 definition(s), reapplied to 1 NPC(s).\n"
                + "[cmd-error] 1 file(s) failed to load and were skipped:\n"
                + "[cmd-error]   keeper/npc.json: End of input at line 1 column 19\n"), out);
        assertTrue(out.contains("legendarynpc:npc \"Keeper\""), out);
        // Loading at the start made the folders and the sample triggers file.
        Path root = dir.resolve("config/legendarynpc");
        assertTrue(Files.isDirectory(root.resolve("quest_items")));
        assertTrue(Files.readString(root.resolve("advancement_triggers.json")).contains("\"_example\""));
        // The client dropped its cached "no skin" and read the skin that came with the reload.
        assertNotNull(Minecraft.m_91087_().m_91097_().getTexture(
                new ResourceLocation("minecraft", "dynamic/legendarynpc_skin_keeper_skin.png_1")));
    }

    @Test
    void reloadAppliesAChangedNpcJsonAndKeepsTheOldOneWhenItIsEmptyOrGone() {
        // {new npc.json or null to delete it, the summary line, the NPC's name after the reload}
        for (List<String> row : Arrays.asList(
                Arrays.asList("{ \"name\": \"Warden\" }", "Loaded 1 definition(s), reapplied to 1 NPC(s).", "Warden"),
                Arrays.asList("", "Loaded 1 definition(s), reapplied to 1 NPC(s).", "Keeper"),
                Arrays.asList(null, "Loaded 0 definition(s), reapplied to 0 NPC(s).", "Keeper"))) {
            // Each row gets its own game dir, named from the expected name and whether the file is
            // deleted, so rows never share saved state.
            Path game = dir.resolve("g" + row.get(2) + (row.get(0) == null));
            // Every row starts from the same keeper definition; only the mid-game change differs.
            Game.config(game, "npcs/keeper/npc.json", "{ \"name\": \"Keeper\" }");
            String out = Game.play(game, "op", SUMMON, (Runnable) () -> {
                if (row.get(0) != null) Game.config(game, "npcs/keeper/npc.json", row.get(0));
                else delete(game.resolve("config/legendarynpc/npcs/keeper/npc.json"));
            }, "/npc reload", "entities", "quit");
            // An empty file counts as no change and keeps Keeper, without a load error. A deleted
            // file drops the definition, so 0 NPCs are reapplied, yet the entity keeps its last
            // name.
            assertTrue(out.contains("[cmd] " + row.get(1) + "\n"), out);
            assertFalse(out.contains("failed to load"), out);
            assertTrue(out.contains("legendarynpc:npc \"" + row.get(2) + "\""), out);
        }
    }

    @Test
    void everyConfigFileIsReadAndItsErrorsListed() {
        Game.config(dir, "npcs/good/npc.json", "{ \"name\": \"Good\" }");
        Game.config(dir, "npcs/bad/npc.json", "[");
        for (String file : List.of("npcs/good/dialogs.json", "npcs/good/boards.json", "npcs/good/quests.json",
                "quest_items/gem/item.json", "tutorials/tutorials.json", "advancement_triggers.json")) {
            // Six valid-looking files that each end mid-object, spread over every kind of config
            // file.
            Game.config(dir, file, "{ \"x\": ");
        }
        String out = Game.play(dir, "op", "/npc reload", "quit");
        // "good" still counts as a loaded definition even though all its side files failed. "bad"
        // adds the seventh failure.
        assertTrue(out.contains("[cmd] Loaded 1 definition(s), reapplied to 0 NPC(s).\n"
                + "[cmd-error] 7 file(s) failed to load and were skipped:\n"), out);
        for (String where : List.of("bad/npc.json", "good/dialogs.json", "good/boards.json", "good/quests.json",
                "gem/item.json", "tutorials/tutorials.json", "advancement_triggers.json")) {
            assertTrue(out.contains("[cmd-error]   " + where + ": "), where + "\n" + out);
        }
    }

    @Test
    void moreThan20ErrorsAreCut() {
        // 23 NPC folders, each with an unparseable npc.json.
        for (int i = 0; i < 23; i++) Game.config(dir, "npcs/bad" + i + "/npc.json", "[");
        String out = Game.play(dir, "op", "/npc reload", "quit");
        assertTrue(out.contains("[cmd-error] 23 file(s) failed to load and were skipped:"), out);
        assertTrue(out.contains("[cmd-error]   ... and 3 more, see the log"), out);
        // 21 pieces from the split means exactly 20 per-file lines; the other 3 are folded into
        // the "... and 3 more" line.
        assertEquals(21, out.split("\\[cmd-error]   bad", -1).length, out);
    }

    /**
     * Writes a blank 64×64 PNG, the size the skin loader is given here; only a readable image is
     * needed, not its pixels.
     */
    private static void skin(Path file) {
        try {
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Wraps the checked exception so the delete can run inside a `Runnable` step.
     */
    private static void delete(Path file) {
        try {
            Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

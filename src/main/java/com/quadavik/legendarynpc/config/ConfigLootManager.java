/*
 * Loads loot tables from the shared loot folder and from each npc folder's loot subfolder into one
 * static map. Each JSON file is parsed with the loot Gson through Forge's loadLootTable. reload
 * clears the map and rebuilds it. Shared tables are keyed by file name without ".json", and npc
 * tables by "<folder>/<name>". get tries the npc-scoped key first, so an npc's table shadows a
 * shared table with the same name.
 */
package com.quadavik.legendarynpc.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quadavik.legendarynpc.LegendaryNPC;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.Deserializers;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Parses the loot tables under {@code config/legendarynpc/loot/} and
 * {@code config/legendarynpc/npcs/<folder>/loot/} through vanilla's loot table parser and
 * exposes them by file name; npc tables are keyed as {@code <folder>/<name>}.
 */
public final class ConfigLootManager {

    /**
     * Gson from the loot Deserializers builder, reused for every table file.
     */
    private static final Gson LOOT_GSON = Deserializers.m_78800_().create();
    private static final Map<String, LootTable> TABLES = new HashMap<>();

    private ConfigLootManager() {}

    private static Path lootRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("loot");
    }

    private static Path npcsRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("npcs");
    }

    public static void reload() {
        // Cleared first so tables whose files were deleted do not survive a reload.
        TABLES.clear();
        loadFolder(lootRoot(), "");
        Path npcs = npcsRoot();
        // A missing npcs folder is skipped; loadFolder likewise returns early on a missing loot
        // folder.
        if (Files.isDirectory(npcs)) {
            try (Stream<Path> dirs = Files.list(npcs)) {
                dirs.filter(Files::isDirectory).forEach(
                        dir -> loadFolder(dir.resolve("loot"), dir.getFileName().toString() + "/"));
            } catch (IOException e) {
                LegendaryNPC.LOG.error("Could not scan npc loot folders", e);
            }
        }
        if (!TABLES.isEmpty())
            LegendaryNPC.LOG.info("Loaded {} config loot tables", TABLES.size());
    }

    private static void loadFolder(Path folder, String prefix) {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(f -> f.getFileName().toString().endsWith(".json")).forEach(file -> {
                String name = file.getFileName().toString();
                // Strips the 5-character ".json" suffix, e.g. "knight/loot/drops.json" with prefix
                // "knight/" gives the key "knight/drops".
                String key = prefix + name.substring(0, name.length() - 5);
                try (Reader reader = Files.newBufferedReader(file)) {
                    JsonElement json = JsonParser.parseReader(reader);
                    // Only the table id is sanitized: it is lowercased and any character outside
                    // a-z0-9/_.- becomes "_". For example, "knight/Big Chest" gives
                    // "knight/big_chest", while the map key keeps its original case.
                    String rlPath = key.toLowerCase().replaceAll("[^a-z0-9/_.-]", "_");
                    LootTable table = ForgeHooks.loadLootTable(LOOT_GSON,
                            new ResourceLocation("legendarynpc", rlPath), json, true);
                    if (table != null) TABLES.put(key, table);
                    else LegendaryNPC.LOG.warn("Loot table {} parsed as null", file);
                } catch (Exception e) {
                    // The catch sits inside the per-file lambda, so one invalid table is logged
                    // and the remaining files still load.
                    LegendaryNPC.LOG.error("Invalid loot table {}: {}", file, e.getMessage());
                }
            });
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not read loot folder {}", folder, e);
        }
    }

    /** Looks up a table: the npc's own loot/ folder first, then the shared loot/ root. */
    public static LootTable get(String definitionId, String name) {
        // For example, get("knight", "drops") tries "knight/drops" and then "drops"; it returns
        // null when neither was loaded.
        LootTable scoped = TABLES.get(definitionId + "/" + name);
        if (scoped != null) return scoped;
        return TABLES.get(name);
    }
}

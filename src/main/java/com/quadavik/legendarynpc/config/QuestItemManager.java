/*
 * Keeps an in-memory table of quest item definitions, rebuilt by reload() from
 * config/legendarynpc/quest_items, where each subfolder holding an item.json becomes one item
 * whose id is the folder name. reload() fills in defaults for name, description, name colour and
 * texture before storing a definition, so definitions returned by get() and all() have those
 * fields non-null. Callers must run reload() before any lookup; until then, and after a failed
 * scan, the table is empty.
 */
package com.quadavik.legendarynpc.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.dialog.DialogArgs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.fml.loading.FMLPaths;

/** Discovers and parses quest item definition folders at runtime. */
public final class QuestItemManager {
    public static final String FILE_NAME = "item.json";

    private static final Gson GSON = new Gson();
    /**
     * A TreeMap keeps ids sorted, so all() iterates alphabetically by folder name; renaming a
     * folder on disk turns it into a different id.
     */
    private static final Map<String, QuestItemDefinition> ITEMS = new TreeMap<>();

    private QuestItemManager() {}

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("quest_items");
    }

    public static void reload() {
        // Cleared first so items whose folders were removed disappear; if the folder cannot be
        // created, the table stays empty.
        ITEMS.clear();
        Path root = root();
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not create quest item folder {}", root, e);
            return;
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(root, Files::isDirectory)) {
            for (Path dir : dirs) {
                String id = dir.getFileName().toString();
                Path file = dir.resolve(FILE_NAME);
                if (!Files.isRegularFile(file)) continue;
                try (Reader reader = Files.newBufferedReader(file)) {
                    QuestItemDefinition def = GSON.fromJson(reader, QuestItemDefinition.class);
                    if (def == null) continue;
                    if (def.name == null || def.name.isEmpty()) def.name = id;
                    def.name = DialogArgs.colors(def.name);
                    def.description = def.description == null ? "" : DialogArgs.colors(def.description);
                    if (def.nameColor == null) def.nameColor = "";
                    if (def.texture == null || def.texture.isEmpty()) def.texture = "icon.png";
                    ITEMS.put(id, def);
                } catch (IOException | JsonParseException e) {
                    // A bad file is recorded and skipped, and the loop goes on with the remaining
                    // folders.
                    ConfigErrors.record(file, e);
                }
            }
        } catch (IOException e) {
            LegendaryNPC.LOG.error("Could not scan quest item folder {}", root, e);
        }
    }

    public static QuestItemDefinition get(String id) {
        return ITEMS.get(id);
    }

    public static Map<String, QuestItemDefinition> all() {
        return Collections.unmodifiableMap(ITEMS);
    }
}

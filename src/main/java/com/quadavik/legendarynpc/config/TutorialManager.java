/*
 * Builds the tutorials menu from a single file, config/legendarynpc/tutorials/tutorials.json, and
 * decides for each player which entries are visible. reload() parses the file, orders the entries
 * and fills in missing folder, title and unlockedBy values; all() and unlockedKeys() then read
 * that ordered table. isUnlocked() reads the player's flags through NpcProgress, so its answers
 * are live, while the table itself changes only on reload().
 */
package com.quadavik.legendarynpc.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.FlagScope;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Loads legendarynpc/tutorials/tutorials.json — the global tutorials menu. */
public final class TutorialManager {

    private static final Gson GSON = new Gson();
    /**
     * Prepended to a tutorial key to form the flag that unlocks that one entry directly; the flag
     * is read in the "*" scope.
     */
    public static final String UNLOCK_PREFIX = "__tutorial:";
    private static final Map<String, TutorialDefinition> TUTORIALS = new LinkedHashMap<>();

    private TutorialManager() {
    }

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve("tutorials");
    }

    public static void reload() {
        TUTORIALS.clear();
        Path file = root().resolve("tutorials.json");
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = java.nio.file.Files.newBufferedReader(file)) {
            TutorialDefinition.TutorialFile parsed = GSON.fromJson(reader, TutorialDefinition.TutorialFile.class);
            if (parsed == null || parsed.tutorials == null) return;
            List<Map.Entry<String, TutorialDefinition>> sorted = new ArrayList<>(parsed.tutorials.entrySet());
            // Sorts by ascending priority, with ties broken by key: entries b(0), a(0) and z(-1)
            // come out as z, a, b.
            sorted.sort((a, b) -> {
                int byPriority = Integer.compare(a.getValue().priority, b.getValue().priority);
                return byPriority != 0 ? byPriority : a.getKey().compareTo(b.getKey());
            });
            for (Map.Entry<String, TutorialDefinition> entry : sorted) {
                TutorialDefinition tutorial = entry.getValue();
                if (tutorial.folder == null || tutorial.folder.isEmpty()) tutorial.folder = entry.getKey();
                if (tutorial.title == null || tutorial.title.isEmpty()) tutorial.title = entry.getKey();
                if (tutorial.unlockedBy == null) tutorial.unlockedBy = "";
                // Inserting in sorted order into a LinkedHashMap is what makes all() and
                // unlockedKeys() follow the menu order.
                TUTORIALS.put(entry.getKey(), tutorial);
            }
        } catch (IOException | JsonParseException e) {
            // A read or parse failure is passed to ConfigErrors.record instead of propagating out
            // of reload().
            ConfigErrors.record(file, e);
        }
    }

    /** All tutorials, sorted by priority then key. */
    public static Map<String, TutorialDefinition> all() {
        return Collections.unmodifiableMap(TUTORIALS);
    }

    public static boolean isUnlocked(ServerPlayer player, String key, TutorialDefinition tutorial) {
        // The entry's own flag is checked before unlockedBy. unlockedBy must be non-null, which
        // reload() guarantees for entries taken from all().
        if (NpcProgress.getFlag(player, "*", UNLOCK_PREFIX + key) > 0) return true;
        if (tutorial.unlockedBy.isEmpty()) return true;
        String scope = "*";
        String flag = tutorial.unlockedBy;
        int cut = flag.indexOf(':');
        // The check is cut > 0 rather than >= 0, so ":flag" keeps scope "*" and uses the whole
        // string, colon included, as the flag. "village:met" splits into scope "village" and flag
        // "met"; "player:met" and "global:met" read the player's own flags (owner "*").
        if (cut > 0) {
            scope = FlagScope.owner(flag.substring(0, cut), "*");
            flag = flag.substring(cut + 1);
        }
        return NpcProgress.getFlag(player, scope, flag) > 0;
    }

    /**
     * Returns keys in menu order, checking each entry with isUnlocked().
     */
    public static List<String> unlockedKeys(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        for (var entry : TUTORIALS.entrySet()) {
            if (isUnlocked(player, entry.getKey(), entry.getValue())) out.add(entry.getKey());
        }
        return out;
    }
}

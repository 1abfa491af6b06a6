package com.quadavik.legendarynpc.config;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quadavik.legendarynpc.LegendaryNPC;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Advancement-triggered actions.
 * {@code config/legendarynpc/advancement_triggers.json} maps an advancement id to the npc whose
 * flags are used and the actions to run:
 * <pre>
 * { "&lt;advancement id&gt;": { "npc": "captain_augustus", "do": { ...actions... } } }
 * </pre>
 * {@link #reload()} writes a commented sample when the file is missing.
 */
public final class AdvancementTriggers {

    /**
     * One parser instance, reused by every reload.
     */
    private static final Gson GSON = new Gson();
    private static final String FILE_NAME = "advancement_triggers.json";

    /** One trigger: which npc's flags the actions use, and the actions themselves. */
    public record Trigger(String npc, Object actions) {}

    /**
     * Never changed in place. A reload builds a new map and swaps it in whole, so a reader on
     * another thread sees either the old set or the new one, never a half-filled map.
     */
    private static volatile Map<ResourceLocation, Trigger> TRIGGERS = new HashMap<>();

    private AdvancementTriggers() {}

    /** The trigger for an advancement, or null when none is configured. */
    public static Trigger get(ResourceLocation advancementId) {
        return TRIGGERS.get(advancementId);
    }

    /** True when no trigger is configured. */
    public static boolean isEmpty() {
        return TRIGGERS.isEmpty();
    }

    /** Reloads {@code config/legendarynpc/advancement_triggers.json}, writing a sample when missing. */
    public static void reload() {
        // Resolves to config/legendarynpc/advancement_triggers.json under the Forge config folder.
        Path file = FMLPaths.CONFIGDIR.get().resolve("legendarynpc").resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) {
            writeSample(file);
            // A missing file also drops any triggers left from an earlier load.
            TRIGGERS = new HashMap<>();
            return;
        }
        JsonObject root;
        try (Reader r = Files.newBufferedReader(file)) {
            root = GSON.fromJson(r, JsonObject.class);
        } catch (IOException | JsonParseException e) {
            // Returns before the assignment, so the triggers from the previous successful load
            // stay active.
            ConfigErrors.record(FILE_NAME, e);
            return;
        }
        // An empty file parses to null and clears the triggers.
        if (root == null) { TRIGGERS = new HashMap<>(); return; }

        Map<ResourceLocation, Trigger> loaded = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            if (entry.getKey().startsWith("_")) continue; // guide keys: "_comment", "_example"
            // A null result marks a key that is not a usable advancement id; that entry is skipped
            // with a warning.
            ResourceLocation id = ResourceLocation.m_135820_(entry.getKey());
            if (id == null) {
                LegendaryNPC.LOG.warn("{}: '{}' is not a valid advancement id", FILE_NAME, entry.getKey());
                continue;
            }
            if (!entry.getValue().isJsonObject()) continue; // non-object entries are ignored
            JsonObject obj = entry.getValue().getAsJsonObject();
            if (!obj.has("do")) {
                LegendaryNPC.LOG.warn("{}: '{}' has no \"do\" actions", FILE_NAME, entry.getKey());
                continue;
            }
            // A missing or non-primitive "npc" becomes the empty string.
            String npc = obj.has("npc") && obj.get("npc").isJsonPrimitive() ? obj.get("npc").getAsString() : "";
            // "do" stays raw GSON data: a List for an array, a Map for an object. JSON numbers
            // come back as Double, e.g. "value": 1 becomes 1.0.
            Object actions = GSON.fromJson(obj.get("do"), Object.class);
            loaded.put(id, new Trigger(npc, actions));
        }
        // Published only after every entry has been read.
        TRIGGERS = loaded;
        LegendaryNPC.LOG.info("Loaded {} advancement trigger(s)", loaded.size());
    }

    /** Writes a small valid file that documents its own syntax. */
    private static void writeSample(Path file) {
        try {
            // Creates config/legendarynpc on the first run.
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                w.write("{\n");
                w.write("  \"_comment\": \"advancement id -> actions. \\\"npc\\\" is the folder whose flags the actions use.\",\n");
                w.write("  \"_example\": {\n");
                w.write("    \"npc\": \"captain_augustus\",\n");
                w.write("    \"do\": [ { \"type\": \"set_flag\", \"flag\": \"q_jumped\", \"value\": 1 } ]\n");
                w.write("  }\n");
                w.write("}\n");
            }
        } catch (IOException e) {
            // A failed write only logs; reload still ends with no triggers.
            LegendaryNPC.LOG.warn("Could not write {}: {}", FILE_NAME, e.getMessage());
        }
    }
}

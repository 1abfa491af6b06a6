package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Client-only, per-entity appearance preview overrides that are never persisted.
 * <ul>
 *   <li>{@link #model} overrides the player-model name.</li>
 *   <li>{@link #slim} overrides the slim-arms flag.</li>
 * </ul>
 * Storage is weak-keyed so entries don't keep entities alive.
 */
public final class NpcPreview {

    private NpcPreview() {}

    /** entity → player-model name override (absent = use the NPC's own). */
    private static final Map<NpcEntity, String> MODELS = new WeakHashMap<>();
    /** entity → slim-arms override (absent = use the NPC's own). */
    private static final Map<NpcEntity, Boolean> SLIM = new WeakHashMap<>();

    /** Previews a player model on one entity; a blank/null model clears the override. */
    public static void setModel(NpcEntity e, String model) {
        if (e == null) return;
        // An empty string clears the override like null does, but a whitespace-only name is stored
        // as given.
        if (model == null || model.isEmpty()) MODELS.remove(e);
        else MODELS.put(e, model);
    }

    /** Previews slim arms on one entity; a null {@code slim} clears the override. */
    public static void setSlim(NpcEntity e, Boolean slim) {
        if (e == null) return;
        // FALSE is a real override that forces non-slim arms; only null falls back to the NPC's
        // own flag.
        if (slim == null) SLIM.remove(e);
        else SLIM.put(e, slim);
    }

    /** The entity's model override, or null if none. */
    public static String model(NpcEntity e) {
        // Null means no override, and also covers a null entity.
        return e == null ? null : MODELS.get(e);
    }

    /** The entity's slim-arms override, or null if none. */
    public static Boolean slim(NpcEntity e) {
        return e == null ? null : SLIM.get(e);
    }
}

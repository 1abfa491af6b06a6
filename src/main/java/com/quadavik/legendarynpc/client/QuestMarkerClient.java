package com.quadavik.legendarynpc.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-entity marker state is keyed by entity id. Concurrent collections let set and get run on
 * different threads without extra locking.
 */
public final class QuestMarkerClient {
    private static final Map<Integer, String> MARKERS = new ConcurrentHashMap<>();
    private static final Set<Integer> HIDDEN_FOR_VIEWER =
            ConcurrentHashMap.newKeySet();

    private QuestMarkerClient() {}

    public static void set(int entityId, String marker, boolean hiddenForViewer) {
        // A null or empty marker removes the entry. get() returns "" for absent ids, so the two
        // states read the same.
        if (marker == null || marker.isEmpty()) {
            MARKERS.remove(entityId);
        } else {
            MARKERS.put(entityId, marker);
        }
        // Tracks entities whose marker is hidden for the local viewer.
        if (hiddenForViewer) {
            HIDDEN_FOR_VIEWER.add(entityId);
        } else {
            HIDDEN_FOR_VIEWER.remove(entityId);
        }
    }

    public static String get(int entityId) {
        return MARKERS.getOrDefault(entityId, "");
    }

    /** Whether the marker on this entity is hidden for the local player. */
    public static boolean isHiddenForViewer(int entityId) {
        return HIDDEN_FOR_VIEWER.contains(entityId);
    }
}

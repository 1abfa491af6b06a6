package com.quadavik.legendarynpc.api.abilities;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Cache of the local player's abilities on the client. Every write swaps in a
 * fresh unmodifiable set through a volatile field, so readers never see a
 * partial state.
 *
 * Starts as {@link Collections#emptySet()}.
 */
public final class ClientAbilities {

    private static volatile Set<ResourceLocation> CURRENT = Collections.emptySet();

    private ClientAbilities() {
    }

    /** True when the ability is in the cached set. */
    public static boolean has(ResourceLocation id) {
        return CURRENT.contains(id);
    }

    /** Unmodifiable snapshot of the cached abilities. */
    public static Set<ResourceLocation> all() {
        // This returns the shared set itself, which is unmodifiable, so it needs no copy.
        return CURRENT;
    }

    /** Replaces the cache with a copy of the given set. */
    public static void set(Set<ResourceLocation> ids) {
        // The set is copied before wrapping, so later edits to the caller's set never reach the
        // cache. A null argument throws here and leaves the old cache in place.
        CURRENT = Collections.unmodifiableSet(new LinkedHashSet<>(ids));
    }

    /** Empties the cache. */
    public static void clear() {
        CURRENT = Collections.emptySet();
    }
}

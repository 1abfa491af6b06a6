package com.quadavik.legendarynpc.api.abilities;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.quest.PlayerAbilities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Public entry point of the ability system.
 *
 * Other mods call {@link #register(ResourceLocation, Ability)} to hook a handler
 * onto an ability id, and use {@link #has} to branch behaviour. The set of held
 * abilities is provided by {@code PlayerAbilities}.
 */
public final class Abilities {

    /**
     * LinkedHashMap keeps the order in which ids were first registered, and a repeat register
     * leaves an id in its old place. All access goes through the synchronized methods below.
     */
    private static final Map<ResourceLocation, Ability> REGISTRY = new LinkedHashMap<>();

    private Abilities() {
    }

    /** Registers an ability handler. A duplicate id replaces the previous handler with a warning. */
    public static synchronized void register(ResourceLocation id, Ability ability) {
        if (id == null || ability == null) {
            throw new IllegalArgumentException("id and ability must not be null");
        }
        Ability previous = REGISTRY.put(id, ability);
        if (previous != null) {
            LegendaryNPC.LOG.warn("Ability '{}' registered twice, keeping the last one", id);
        }
    }

    /** Returns the handler for an id, or null when none was registered. */
    public static synchronized Ability get(ResourceLocation id) {
        return REGISTRY.get(id);
    }

    public static synchronized boolean isRegistered(ResourceLocation id) {
        return REGISTRY.containsKey(id);
    }

    public static synchronized Set<ResourceLocation> registered() {
        // The keys are copied while the lock is held, so callers can iterate the result without
        // locking and never see later registrations.
        return Collections.unmodifiableSet(new LinkedHashSet<>(REGISTRY.keySet()));
    }

    /** True when the player currently holds the ability. */
    public static boolean has(ServerPlayer player, ResourceLocation id) {
        // This reads PlayerAbilities, not the registry, so a player can hold an id that has no
        // registered handler.
        return PlayerAbilities.current(player).contains(id);
    }

    /** The player's current abilities. */
    public static Set<ResourceLocation> of(ServerPlayer player) {
        return PlayerAbilities.current(player);
    }

    /** Forces a recomputation of the player's abilities. */
    public static void refresh(ServerPlayer player) {
        // The reason is always CHANGED, never LOGIN or RESPAWN.
        PlayerAbilities.refresh(player, AbilitiesChangedEvent.Reason.CHANGED);
    }
}

/*
 * Derives each player's ability ids from the quest items they hold and caches the result per
 * player UUID. current fills the cache lazily through compute, while refresh recomputes the set
 * and compares it with the cached one. It then runs ability hooks for the difference, or reapplies
 * them on login and respawn. Finally it posts AbilitiesChangedEvent and calls sync to send the set
 * to the client. forget and invalidateAll drop cached sets so the next read recomputes them.
 */
package com.quadavik.legendarynpc.quest;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.api.abilities.Abilities;
import com.quadavik.legendarynpc.api.abilities.AbilitiesChangedEvent;
import com.quadavik.legendarynpc.api.abilities.Ability;
import com.quadavik.legendarynpc.config.QuestItemDefinition;
import com.quadavik.legendarynpc.config.QuestItemManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.data.PlayerNpcProgress;
import com.quadavik.legendarynpc.network.AbilitiesSyncPacket;
import com.quadavik.legendarynpc.network.ModNetwork;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.PacketDistributor;

/** Tracks which abilities a player has from quest items. */
public final class PlayerAbilities {

    /**
     * Unmodifiable ability sets keyed by player UUID; a missing entry means the set has not been
     * computed yet.
     */
    private static final Map<UUID, Set<ResourceLocation>> CACHE = new ConcurrentHashMap<>();
    /**
     * Exact warning texts already logged, so each distinct message is logged once until
     * invalidateAll.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private PlayerAbilities() {}

    /** The player's current ability set, recomputed from quest items if absent. */
    public static Set<ResourceLocation> current(ServerPlayer player) {
        Set<ResourceLocation> set = CACHE.get(player.m_20148_());
        if (set == null) {
            set = Collections.unmodifiableSet(compute(player));
            CACHE.put(player.m_20148_(), set);
        }
        return set;
    }

    /** Abilities granted by the player's current quest-item inventory. */
    public static Set<ResourceLocation> compute(ServerPlayer player) {
        // LinkedHashSet keeps ids in item order and drops repeats, e.g. item A granting [x, y] and
        // item B granting [y] yield {x, y}.
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (PlayerNpcProgress.QuestItemStack stack : NpcProgress.questItems(player)) {
            if (stack.count() <= 0) continue;
            QuestItemDefinition def = QuestItemManager.get(stack.id());
            if (def == null || def.abilities == null) continue;
            for (String raw : def.abilities) {
                if (raw == null || raw.isBlank()) continue;
                ResourceLocation id = ResourceLocation.m_135820_(raw.trim());
                // An id that parses to null is skipped after a warning.
                if (id == null) {
                    warnOnce("Quest item '" + stack.id() + "' has an invalid ability id '" + raw + "'");
                    continue;
                }
                // Unregistered ids are only warned about and still added, so they are cached and
                // synced; refresh's hook loops skip any id Abilities.get does not resolve.
                if (!Abilities.isRegistered(id)) {
                    warnOnce("Quest item '" + stack.id() + "' grants ability '" + id
                            + "' but no mod registered it (is the addon mod installed?)");
                }
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Re-evaluate the player's abilities, run lifecycle hooks for any diff, fire the bus
     * event and resync. Pass the {@link AbilitiesChangedEvent.Reason} that prompted the refresh.
     */
    public static void refresh(ServerPlayer player, AbilitiesChangedEvent.Reason reason) {
        // With no cached entry, before is empty, so every computed ability counts as newly gained.
        Set<ResourceLocation> before = CACHE.getOrDefault(player.m_20148_(), Collections.emptySet());
        Set<ResourceLocation> after = Collections.unmodifiableSet(compute(player));
        // The cache is replaced before hooks run, so a hook calling current sees the new set.
        CACHE.put(player.m_20148_(), after);

        // Only CHANGED may stop early; with RESPAWN, before {x} and after {x} still call onRespawn
        // for x, post the event and resync.
        boolean reapply = reason != AbilitiesChangedEvent.Reason.CHANGED;
        if (!reapply && before.equals(after)) return;

        for (ResourceLocation id : before) {
            if (!after.contains(id)) {
                Ability a = Abilities.get(id);
                if (a != null) safe(id, () -> a.onLose(player));
            }
        }
        for (ResourceLocation id : after) {
            Ability a = Abilities.get(id);
            if (a == null) continue;
            // On LOGIN or RESPAWN each held ability gets that hook instead of onGain, even when it
            // is new.
            if (reason == AbilitiesChangedEvent.Reason.LOGIN) safe(id, () -> a.onLogin(player));
            else if (reason == AbilitiesChangedEvent.Reason.RESPAWN) safe(id, () -> a.onRespawn(player));
            else if (!before.contains(id)) safe(id, () -> a.onGain(player));
        }

        MinecraftForge.EVENT_BUS.post(new AbilitiesChangedEvent(player, before, after, reason));
        sync(player);
    }

    /** Push the player's current ability set to their client. */
    public static void sync(ServerPlayer player) {
        // Sends a HashSet copy of the cached set.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new AbilitiesSyncPacket(new HashSet<>(current(player))));
    }

    /**
     * The next refresh for this player starts from an empty before set and fires onGain for
     * everything held.
     */
    public static void forget(UUID uuid) {
        CACHE.remove(uuid);
    }

    public static void invalidateAll() {
        CACHE.clear();
        WARNED.clear(); // warnings may be logged again after a reload
    }

    private static void safe(ResourceLocation id, Runnable r) {
        // Catches Exception so one failing hook does not stop the remaining hooks, the event or
        // the sync.
        try { r.run(); } catch (Exception e) { LegendaryNPC.LOG.error("Ability '{}' threw an exception", id, e); }
    }

    private static void warnOnce(String message) {
        // Set.add returns false for a message already recorded, which suppresses the repeat.
        if (WARNED.add(message)) LegendaryNPC.LOG.warn(message);
    }
}

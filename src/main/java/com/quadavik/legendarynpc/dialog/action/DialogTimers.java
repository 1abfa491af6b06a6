package com.quadavik.legendarynpc.dialog.action;

import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.DialogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Pending "do this in N ticks" actions. Each entry counts down once per server tick and runs
 * its actions when the delay is up.
 */
public final class DialogTimers {

    /**
     * One deferred batch. The player is kept as a UUID and the NPC as an entity id, and both are
     * looked up again when the entry fires. Nothing is held as a live object across ticks.
     */
    private static final class Pending {
        final UUID playerId;
        final String definitionId;
        final int npcEntityId;     // -1 for a player-only node
        final Object actions;
        final String key;          // null = plain wait; a key lets another dialog cancel it
        int ticksLeft;

        Pending(UUID playerId, String definitionId, int npcEntityId, Object actions, int ticks, String key) {
            this.playerId = playerId;
            this.definitionId = definitionId;
            this.npcEntityId = npcEntityId;
            this.actions = actions;
            this.ticksLeft = ticks;
            this.key = key;
        }
    }

    /**
     * Shared by every player and only touched inside synchronized (PENDING).
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private DialogTimers() {}

    /** Runs {@code actions} in {@code ticks} server ticks, then applies the outcome for the player. */
    public static void schedule(ServerPlayer player, String definitionId, Object actions, int ticks) {
        schedule(player, definitionId, -1, actions, ticks);
    }

    /** Npc-bound delayed actions: the NPC is looked up by entity id when the timer fires. */
    public static void schedule(ServerPlayer player, String definitionId, int npcEntityId, Object actions, int ticks) {
        schedule(player, definitionId, npcEntityId, actions, ticks, null);
    }

    /**
     * Keyed scheduling: scheduling the same key again replaces the earlier timer, so a dialog
     * can't stack duplicates of the same delayed action (a re-clicked button, say).
     */
    public static void schedule(ServerPlayer player, String definitionId, int npcEntityId,
                                Object actions, int ticks, String key) {
        synchronized (PENDING) {
            if (key != null) {
                // Matching is on the key alone, not on player or definition. The same key
                // scheduled from anywhere replaces every earlier entry carrying it.
                PENDING.removeIf(p -> key.equals(p.key));
            }
            // A null player stores a null id, and such an entry only runs if its NPC is still
            // found. Delays below 1 are raised to 1, so 0 or a negative value fires on the next
            // tick.
            PENDING.add(new Pending(player == null ? null : player.m_20148_(),
                    definitionId, npcEntityId, actions, Math.max(1, ticks), key));
        }
    }

    /**
     * Cancels any pending delayed actions scheduled under this key. No-op on an unknown or
     * null key.
     */
    public static void cancel(String key) {
        if (key == null) {
            return;
        }
        synchronized (PENDING) {
            PENDING.removeIf(p -> key.equals(p.key));
        }
    }

    /**
     * Called once per server tick. Due entries are removed under the lock but run after it is
     * released. Actions that schedule or cancel timers therefore change PENDING without disturbing
     * this iteration.
     */
    public static void tick(MinecraftServer server) {
        List<Pending> due = null;
        synchronized (PENDING) {
            Iterator<Pending> it = PENDING.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // Pre-decrement: ticks = 1 fires on the next call, and ticks = 20 fires on the
                // 20th call after scheduling.
                if (--p.ticksLeft <= 0) {
                    if (due == null) {
                        due = new ArrayList<>();
                    }
                    due.add(p);
                    it.remove();
                }
            }
        }
        if (due == null) {
            return;
        }
        // Due entries run in the order they were scheduled.
        for (Pending p : due) {
            ServerPlayer player = p.playerId == null
                    ? null : server.m_6846_().m_11259_(p.playerId);
            // An entry scheduled for a player whose player is no longer online is skipped
            // rather than run with a null player.
            if (p.playerId != null && player == null) {
                continue; // player disconnected; its deferred actions are dropped, not failed
            }
            Entity npc = p.npcEntityId >= 0 && player != null
                    ? player.m_284548_().m_6815_(p.npcEntityId) : null;
            // npc not in the player's level (or no player): search every loaded level for it
            if (npc == null && p.npcEntityId >= 0) {
                for (ServerLevel level : server.m_129785_()) {
                    npc = level.m_6815_(p.npcEntityId);
                    if (npc != null) break;
                }
            }
            if (player == null && npc == null) {
                continue;
            }
            DialogContext ctx = new DialogContext(player, p.definitionId, npc);
            Actions.Outcome outcome = Actions.run(p.actions, ctx);
            // An entry without a player still runs its actions for the NPC, but there is no player
            // to apply the outcome to.
            if (player != null) {
                DialogManager.applyDelayedOutcome(player, p.definitionId, npc, outcome);
            }
        }
    }

    public static void clear() {
        synchronized (PENDING) {
            PENDING.clear();
        }
    }
}

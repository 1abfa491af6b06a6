package com.quadavik.legendarynpc.quest;

import com.quadavik.legendarynpc.api.abilities.AbilitiesChangedEvent;
import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.config.QuestManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.FlagScope;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.event.QuestMarkerService;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.QuestToastPacket;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

/**
 * React to flag / quest-item changes: sync the player's abilities, run quest auto-complete,
 * and invalidate cached hiddenUntil states so gated objectives update immediately.
 */
public final class QuestEvents {

    private QuestEvents() {}

    /** Flag-key prefix for the quest touch timestamp (epoch seconds). */
    public static final String TOUCHED_PREFIX = "__touch:";

    /** Record that a quest was just started or advanced. */
    public static void touch(ServerPlayer player, String definitionId, String questKey) {
        NpcProgress.setFlag(player, definitionId, TOUCHED_PREFIX + questKey,
                (int) (System.currentTimeMillis() / 1000L));
    }

    /** Clear this player's hiddenUntil cache on nearby NPCs of the definition, or on all of them for a player-wide owner. */
    private static void invalidateHidden(ServerPlayer player, String definitionId) {
        // A player-wide owner can gate objectives on any NPC, so every nearby NPC is cleared.
        boolean everyNpc = FlagScope.isPlayer(definitionId);
        ServerLevel level = player.m_284548_();
        AABB box = player.m_20191_().m_82400_(128.0);
        for (NpcEntity e : level.m_45976_(NpcEntity.class, box)) {
            if (everyNpc || definitionId.equals(e.getDefinitionId())) e.clearHiddenCache(player.m_20148_());
        }
    }

    /** Called when one of definition {@code definitionId}'s flags changes for {@code player}. */
    public static void flagChanged(ServerPlayer player, String definitionId, String flag, int oldValue, int newValue) {
        // Re-setting the same value leaves caches alone.
        if (oldValue != newValue) {
            invalidateHidden(player, definitionId);
            QuestMarkerService.invalidate(player);
        }
        // Objective progress toasts; quest-item changes are notified separately in questItemChanged.
        if (newValue > oldValue) {
            // Decreases never toast.
            notifyObjectives(player, definitionId, flag, false, oldValue, newValue);
            autoCompleteTracking(player, definitionId, flag);
        }

        // Player-wide flags don't belong to any one definition's quests.
        if (FlagScope.isPlayer(definitionId)) return;

        // Quest hooks fire only on the transition from unset (0 or less) to set. Going from 1 to 2
        // neither restarts nor re-completes a quest.
        if (oldValue <= 0 && newValue > 0) {
            Map<String, QuestDefinition> quests = QuestManager.all().get(definitionId);
            if (quests == null) return;
            for (Map.Entry<String, QuestDefinition> entry : quests.entrySet()) {
                QuestDefinition q = entry.getValue();
                // One flag may be both the completed and active flag of a quest; then both toasts
                // go out.
                if (flag.equals(q.completedFlag)) {
                    // Stamp the completion time.
                    NpcProgress.setFlag(player, definitionId, COMPLETED_AT_PREFIX + entry.getKey(),
                            (int) (System.currentTimeMillis() / 1000L));
                    touch(player, definitionId, entry.getKey());
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new QuestToastPacket(definitionId + ":" + entry.getKey(), q.name, false));
                }
                if (flag.equals(q.activeFlag)) {
                    touch(player, definitionId, entry.getKey());
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new QuestToastPacket(definitionId + ":" + entry.getKey(), q.name, true));
                }
                // Any quest flag change may finish the last objective, so re-evaluate autoComplete.
                if (q.autoComplete && !q.completedFlag.isEmpty()) {
                    maybeAutoComplete(player, definitionId, q);
                }

                // Repeatable quests: when the quest (re)starts, clear any claimed-reward markers so "once
                // per activation" claims are available again. Snapshot the keys first — NpcProgress.allFlags
                // may hand back a live view of the flag map.
                if (q.repeatable && flag.equals(q.activeFlag)) {
                    // The trailing colon keeps quest "a" from clearing claims of quest "ab".
                    String prefix = "__claim:" + entry.getKey() + ":";
                    for (String key : new ArrayList<>(NpcProgress.allFlags(player, definitionId).keySet())) {
                        if (key.startsWith(prefix)) NpcProgress.setFlag(player, definitionId, key, 0);
                    }
                }
            }
        }
    }

    /** Flag-key prefix for the recorded completion timestamp (epoch seconds) of a quest, per definition. */
    public static final String COMPLETED_AT_PREFIX = "__done_at:";

    /** Called when a quest-item count changes for {@code player}. */
    public static void questItemChanged(ServerPlayer player, String itemId, int oldValue, int newValue) {
        // An unchanged count triggers no ability refresh, no invalidation and no auto-complete.
        if (oldValue == newValue) return;
        // An item ability was gained or lost — re-evaluate and resync the player's abilities.
        PlayerAbilities.refresh(player, AbilitiesChangedEvent.Reason.CHANGED);
        invalidateHidden(player, "*"); // an item may gate a quest's visibility anywhere
        QuestMarkerService.invalidate(player);

        if (newValue > oldValue) {
            // The "*" owner is ignored for item matches; any quest tracking the item counts.
            notifyObjectives(player, "*", itemId, true, oldValue, newValue);
        }

        // Reaching all objectives can come from a flag change OR just a quest-item gain (no flag change
        // at all), so an item gain/loss re-evaluates autoComplete on every quest that tracks this item.
        for (Map.Entry<String, Map<String, QuestDefinition>> defEntry : QuestManager.all().entrySet()) {
            for (QuestDefinition q : defEntry.getValue().values()) {
                if (!q.autoComplete || q.completedFlag.isEmpty()) continue;
                boolean uses = false;
                for (QuestDefinition.Objective o : q.objectives) if (itemId.equals(o.item)) uses = true;
                if (uses) maybeAutoComplete(player, defEntry.getKey(), q);
            }
        }
    }

    /**
     * Send an objective-progress toast for every active quest objective that just reached its count,
     * and record the quest's activity. A counter jumping several points in one update yields a single
     * toast, not one per point.
     */
    private static void notifyObjectives(ServerPlayer player, String owner, String flag, boolean byItem, int oldValue, int newValue) {
        for (Map.Entry<String, Map<String, QuestDefinition>> defEntry : QuestManager.all().entrySet()) {
            String defId = defEntry.getKey();
            for (Map.Entry<String, QuestDefinition> e : defEntry.getValue().entrySet()) {
                QuestDefinition q = e.getValue();
                // A quest with no activeFlag counts as always active.
                if (!q.activeFlag.isEmpty() && NpcProgress.getFlag(player, defId, q.activeFlag) <= 0) continue; // not active
                // A quest with no completedFlag never counts as done here.
                if (!q.completedFlag.isEmpty() && NpcProgress.getFlag(player, defId, q.completedFlag) > 0) continue; // done
                for (QuestDefinition.Objective o : q.objectives) {
                    boolean match = byItem ? flag.equals(o.item)
                            : tracksFlag(defId, o, owner, flag);
                    if (!match) continue;
                    if (!QuestAdmin.isVisible(player, defId, o)) continue; // hidden objective — progress neither marks activity nor toasts
                    // For example, count 3 going from 1 to 5 yields one toast. Count 0 still needs
                    // 1.
                    int need = Math.max(1, o.count);
                    // Activity is recorded for any progress below the target, including steps that
                    // don't finish the objective.
                    if (oldValue < need) touch(player, defId, e.getKey()); // any progress toward an objective counts as activity
                    // Toast only when the objective is completed. Skipped when autoComplete also fires
                    // the quest's own completion toast (every objective done), so the finale isn't doubled.
                    if (oldValue < need && newValue >= need) {
                        // Reads stored progress, so callers must store the new value before
                        // notifying. give and setObjective do.
                        boolean finalAutoComplete = q.autoComplete && !q.completedFlag.isEmpty()
                                && allObjectivesDone(player, defId, q);
                        if (!finalAutoComplete) {
                            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                    new QuestToastPacket(defId + ":" + e.getKey(), q.name, 2, o.text));
                        }
                    }
                }
            }
        }
    }

    /** Re-evaluate autoComplete on every quest with an objective tracking this owner's flag. */
    private static void autoCompleteTracking(ServerPlayer player, String owner, String flag) {
        for (Map.Entry<String, Map<String, QuestDefinition>> defEntry : QuestManager.all().entrySet()) {
            String defId = defEntry.getKey();
            for (QuestDefinition q : defEntry.getValue().values()) {
                if (!q.autoComplete || q.completedFlag.isEmpty()) continue;
                for (QuestDefinition.Objective o : q.objectives) {
                    if (tracksFlag(defId, o, owner, flag)) {
                        maybeAutoComplete(player, defId, q);
                        break;
                    }
                }
            }
        }
    }

    /** True when the objective counts the flag {@code flag} of {@code owner} (item objectives never do). */
    private static boolean tracksFlag(String definitionId, QuestDefinition.Objective o, String owner, String flag) {
        return !QuestAdmin.usesItem(o) && flag.equals(o.flag) && owner.equals(QuestAdmin.objectiveOwner(definitionId, o));
    }

    /** True when every objective of the quest is visible and satisfied — mirrors maybeAutoComplete. */
    private static boolean allObjectivesDone(ServerPlayer player, String definitionId, QuestDefinition quest) {
        for (QuestDefinition.Objective o : quest.objectives) {
            if (!QuestAdmin.isVisible(player, definitionId, o)) return false; // a hidden objective blocks completion
            if (!QuestAdmin.isDone(player, definitionId, o)) return false;
        }
        return true;
    }

    private static void maybeAutoComplete(ServerPlayer player, String definitionId, QuestDefinition quest) {
        // Already completed: setting the flag again would cause no transition, so return early.
        // Callers guarantee completedFlag is non-empty.
        if (NpcProgress.getFlag(player, definitionId, quest.completedFlag) > 0) return;
        if (!quest.activeFlag.isEmpty() && NpcProgress.getFlag(player, definitionId, quest.activeFlag) <= 0) return;
        for (QuestDefinition.Objective o : quest.objectives) {
            // Checked in the same order as allObjectivesDone, so the toast suppression and the
            // actual completion agree.
            if (!QuestAdmin.isVisible(player, definitionId, o)) return; // a hidden objective blocks completion
            if (!QuestAdmin.isDone(player, definitionId, o)) return;
        }
        NpcProgress.setFlag(player, definitionId, quest.completedFlag, 1);
    }
}

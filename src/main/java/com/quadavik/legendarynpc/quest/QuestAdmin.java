package com.quadavik.legendarynpc.quest;

import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.config.QuestManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.FlagScope;
import com.quadavik.legendarynpc.network.RequestQuestLogPacket;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Shared helpers for inspecting and advancing quests. */
public final class QuestAdmin {
    private QuestAdmin() {}

    /** Flag owner for an objective, honouring an optional cross-definition scope. */
    public static String objectiveOwner(String definitionId, QuestDefinition.Objective o) {
        return FlagScope.owner(o.scope, definitionId);
    }

    /** Flag owner for an objective gate, honouring an optional cross-definition scope. */
    public static String hiddenUntilOwner(String definitionId, QuestDefinition.Objective o) {
        return FlagScope.owner(o.hiddenUntilScope, definitionId);
    }

    /** Quest definition by id, or {@code null} if it isn't loaded. */
    public static QuestDefinition find(String definitionId, String questId) {
        Map<String, QuestDefinition> quests = QuestManager.all().get(definitionId);
        return quests == null ? null : quests.get(questId);
    }

    /** Whether an objective is currently shown to {@code player}, per its {@code hiddenUntil} gate. */
    public static boolean isVisible(ServerPlayer player, String definitionId, QuestDefinition.Objective o) {
        // An empty hiddenUntil means always visible. The field itself must be non-null.
        if (o.hiddenUntil.isEmpty()) return true;
        return NpcProgress.getFlag(player, hiddenUntilOwner(definitionId, o), o.hiddenUntil) >= o.hiddenUntilCount;
    }

    /** Whether an objective tracks a quest item rather than a flag. */
    public static boolean usesItem(QuestDefinition.Objective o) {
        // An item objective ignores its flag entirely, even if one is set.
        return o.item != null && !o.item.isEmpty();
    }

    /** Current progress against an objective — the held item count for an item objective, else its flag value. */
    public static int progress(ServerPlayer player, String definitionId, QuestDefinition.Objective o) {
        if (usesItem(o)) return NpcProgress.getQuestItem(player, o.item);
        // A flagless, itemless objective reports 0.
        if (o.flag.isEmpty()) return 0;
        return NpcProgress.getFlag(player, objectiveOwner(definitionId, o), o.flag);
    }

    /** Whether an objective is finished. {@code false} for a blank objective that tracks nothing. */
    public static boolean isDone(ServerPlayer player, String definitionId, QuestDefinition.Objective o) {
        if (!usesItem(o) && o.flag.isEmpty()) return false;
        // A count of 0 or less is treated as 1. For example, count 0 needs progress 1, and count 3
        // needs 3.
        return progress(player, definitionId, o) >= Math.max(1, o.count);
    }

    /** Tick an objective on or off: set its item count or its flag to the count / 0. */
    public static void setObjective(ServerPlayer player, String definitionId, QuestDefinition.Objective o, boolean done) {
        // Uses the same floor as isDone. With count 3, ticking on sets 3 and ticking off sets 0.
        int target = done ? Math.max(1, o.count) : 0;
        if (usesItem(o)) {
            int old = NpcProgress.getQuestItem(player, o.item);
            // Writes the count directly, not through QuestItems.give/take, so no on_gain/on_lose
            // actions, command or toast run. Abilities and quests still update through
            // questItemChanged.
            NpcProgress.setQuestItem(player, o.item, target);
            QuestEvents.questItemChanged(player, o.item, old, target);
            RequestQuestLogPacket.sendTo(player);
        } else if (!o.flag.isEmpty()) {
            NpcProgress.setFlag(player, objectiveOwner(definitionId, o), o.flag, target);
        }
    }

    /** Index of the first visible, unfinished objective, or -1 when none remain. */
    public static int nextObjective(ServerPlayer player, String definitionId, QuestDefinition quest) {
        // List order decides what advance ticks next. Hidden objectives are skipped, never ticked.
        for (int i = 0; i < quest.objectives.size(); i++) {
            QuestDefinition.Objective o = quest.objectives.get(i);
            if (!isVisible(player, definitionId, o)) continue;
            if (!isDone(player, definitionId, o)) return i;
        }
        return -1;
    }

    /**
     * Advance a quest one step: start it if not begun, otherwise tick off the next objective. When no
     * objective remains and the quest tracks a completed-flag, mark it complete. Returns a short
     * description of the step performed, or {@code null} if there is nothing left to do.
     */
    public static String advance(ServerPlayer player, String definitionId, QuestDefinition quest, String questId) {
        // Starting is a step of its own; no objective is ticked in the same call. The active flag
        // always uses the definition as owner, ignoring objective scopes.
        if (!quest.activeFlag.isEmpty() && NpcProgress.getFlag(player, definitionId, quest.activeFlag) <= 0) {
            NpcProgress.setFlag(player, definitionId, quest.activeFlag, 1);
            return "Started " + definitionId + " / " + questId;
        }
        int index = nextObjective(player, definitionId, quest);
        if (index < 0) {
            // Hidden unfinished objectives don't block this, unlike auto-complete, which waits for
            // them.
            if (!quest.completedFlag.isEmpty() && NpcProgress.getFlag(player, definitionId, quest.completedFlag) <= 0) {
                NpcProgress.setFlag(player, definitionId, quest.completedFlag, 1);
                return "Completed " + definitionId + " / " + questId;
            }
            // Also reached when the quest has no completedFlag.
            return null;
        }
        QuestDefinition.Objective o = quest.objectives.get(index);
        setObjective(player, definitionId, o, true);
        return "Ticked off '" + o.text + "'";
    }
}

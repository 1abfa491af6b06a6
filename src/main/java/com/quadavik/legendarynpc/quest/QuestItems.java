package com.quadavik.legendarynpc.quest;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.QuestItemDefinition;
import com.quadavik.legendarynpc.config.QuestItemManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.action.Actions;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.QuestToastPacket;
import com.quadavik.legendarynpc.network.RequestQuestLogPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Grants and removes quest items for a player.
 *
 * <p>{@link #give} / {@link #take} handle:
 * <ul>
 *   <li>Updating the count, capped at the item's {@code max_stack}.</li>
 *   <li>Notifying {@link QuestEvents#questItemChanged} so the ability cache is recomputed,
 *       quest auto-complete re-evaluates, and hidden objectives update.</li>
 *   <li>Running the item's own {@code on_gain} / {@code on_lose} action chain.</li>
 *   <li>Running the item's optional {@code command} on a gain, at permission level 2.</li>
 *   <li>Sending the player a fresh quest-log snapshot, plus the quest-item toast on a gain.</li>
 * </ul>
 *
 * <p>A giver is optional: pass the NPC's entity and definition id for NPC context, or
 * {@code null}/{@code ""} for an NPC-less grant. A gain whose count does not actually
 * change (already at {@code max_stack}) does nothing.
 *
 * <p>The command payload accepts a single string or a list of strings, each run once per gain.
 */
public final class QuestItems {
    private QuestItems() {}

    /** Dialog reward prefix for "give quest item": {@code "questitem:id"}. */
    public static final String REWARD_PREFIX = "questitem:";

    public static boolean isRewardRef(String rewardId) {
        // Null-safe, so dialog reward ids can be checked without a guard.
        return rewardId != null && rewardId.startsWith(REWARD_PREFIX);
    }

    public static String rewardRefId(String rewardId) {
        // Only valid after isRewardRef is true. For example, "questitem:key" gives "key".
        return rewardId.substring(REWARD_PREFIX.length());
    }

    /**
     * Grant {@code count} of an item to a player, capped at its {@code max_stack}.
     *
     * @param giver        the talking NPC, or {@code null} for an NPC-less grant
     * @param definitionId the giver NPC's definition id, or {@code ""} when there is no NPC
     * @return {@code true} if anything was granted, {@code false} if the definition is unknown,
     *         the count is not positive, or the count is already at the {@code max_stack} cap
     */
    public static boolean give(ServerPlayer player, String itemId, int count, Entity giver, String definitionId) {
        QuestItemDefinition def = QuestItemManager.get(itemId);
        if (def == null) { LegendaryNPC.LOG.warn("Unknown quest item '{}'", itemId); return false; }
        // Placed after the lookup, so an unknown id is warned about even with a zero count.
        if (count <= 0) return false;

        int before = NpcProgress.getQuestItem(player, itemId);
        int after = before + count;
        // A max_stack of 0 or less means no cap. For example, holding 3 with max 5 and giving 5
        // results in 5, so only 2 are granted.
        if (def.maxStack > 0) after = Math.min(after, def.maxStack);
        // Nothing changes here, so no event, actions, command or toast follow.
        if (after <= before) return false; // already at max_stack

        // Stored before notifying, because the ability recompute and auto-complete read the stored
        // count.
        NpcProgress.setQuestItem(player, itemId, after);
        QuestEvents.questItemChanged(player, itemId, before, after);

        // Actions run after abilities and quests have already reacted, and before the command
        // payload.
        if (def.onGain != null) Actions.run(def.onGain, context(player, giver, definitionId));
        runCommands(player, def.command);

        // A toast is sent on every successful give, even when the count was capped.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new QuestToastPacket(itemId, def.name, 3, def.texture));
        RequestQuestLogPacket.sendTo(player);
        return true;
    }

    /**
     * Remove {@code count} of an item from a player's inventory. Takes the item's ability and
     * re-evaluates quests (via {@link QuestEvents#questItemChanged}); sends no toast.
     *
     * @param count the amount to remove, or {@code < 0} to remove every held copy
     * @return how many were actually removed (clamped to what the player held; 0 if none)
     */
    public static int take(ServerPlayer player, String itemId, int count, Entity giver, String definitionId) {
        // Works without a definition, so items whose definition is no longer loaded can still be
        // removed. Only on_lose then needs the definition.
        int before = NpcProgress.getQuestItem(player, itemId);
        if (before <= 0) return 0;
        // For example, holding 4 and taking 10 removes 4. A negative count removes all held
        // copies; a count of 0 removes nothing.
        int removed = count < 0 ? before : Math.min(count, before);
        if (removed <= 0) return 0;

        NpcProgress.setQuestItem(player, itemId, before - removed);
        QuestEvents.questItemChanged(player, itemId, before, before - removed);

        QuestItemDefinition def = QuestItemManager.get(itemId);
        if (def != null && def.onLose != null) {
            Actions.run(def.onLose, context(player, giver, definitionId));
        }
        RequestQuestLogPacket.sendTo(player);
        return removed;
    }

    /**
     * Run the item's command payload (a single string or a list of strings) as the player,
     * at permission level 2 with output suppressed. Blank commands are skipped.
     */
    private static void runCommands(ServerPlayer player, Object raw) {
        if (raw == null) return;
        List<String> commands = new ArrayList<>();
        if (raw instanceof String s) commands.add(s);
        else if (raw instanceof List<?> list) {
            // Non-string list entries are converted with String.valueOf; null entries are dropped.
            for (Object o : list) if (o != null) commands.add(String.valueOf(o));
        }
        if (commands.isEmpty()) return;
        // Level 2 regardless of the player's own permission level.
        CommandSourceStack src = player.m_20203_().m_81325_(2).m_81324_();
        for (String command : commands) {
            String trimmed = command.trim();
            if (trimmed.isEmpty()) continue;
            // Each entry runs as its own command, in list order.
            player.f_8924_.m_129892_().m_230957_(src, trimmed);
        }
    }

    /** NPC-less when {@code definitionId} is blank or {@code null}. */
    private static DialogContext context(ServerPlayer player, Entity giver, String definitionId) {
        // "*" is the owner used when no NPC is giving.
        String owner = (definitionId == null || definitionId.isEmpty()) ? "*" : definitionId;
        return new DialogContext(player, owner, giver);
    }
}

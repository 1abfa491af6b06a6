/*
 * Builds and sends a player's quest log: one entry per quest that is active or completed, the
 * tutorial keys they have unlocked, and their quest items. handle answers a client request, and
 * sendTo pushes the same QuestLogDataPacket without one. Both call buildEntries and buildItems,
 * which read only that player's progress flags and the loaded quest and item definitions. The
 * request carries no data, so encode writes nothing and decode only creates a new instance.
 */
package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.config.QuestItemDefinition;
import com.quadavik.legendarynpc.config.QuestItemManager;
import com.quadavik.legendarynpc.config.QuestManager;
import com.quadavik.legendarynpc.config.TutorialManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.data.PlayerNpcProgress;
import com.quadavik.legendarynpc.quest.QuestAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: a player opened the quest log — send them their quest entries, the
 * tutorials they have unlocked and their quest items, all computed live from
 * their own progress.
 */
public class RequestQuestLogPacket {

    public static void encode(RequestQuestLogPacket pkt, FriendlyByteBuf buf) {}

    public static RequestQuestLogPacket decode(FriendlyByteBuf buf) {
        return new RequestQuestLogPacket();
    }

    public static void handle(RequestQuestLogPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            // The whole log is computed on the main thread inside enqueueWork, each time a request
            // arrives.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                    new QuestLogDataPacket(buildEntries(sender),
                            TutorialManager.unlockedKeys(sender),
                            buildItems(sender)));
        });
        ctx.get().setPacketHandled(true);
    }

    /** Sends the same data to a player without a request. */
    public static void sendTo(ServerPlayer sender) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sender),
                new QuestLogDataPacket(buildEntries(sender), TutorialManager.unlockedKeys(sender),
                        buildItems(sender)));
    }

    /** The player's quest items from their own progress, resolved against their definitions. */
    public static List<QuestLogDataPacket.Item> buildItems(ServerPlayer sender) {
        // Each stack from NpcProgress.questItems gives exactly one Item, in the same order.
        List<QuestLogDataPacket.Item> items = new ArrayList<>();
        for (PlayerNpcProgress.QuestItemStack stack
                : NpcProgress.questItems(sender)) {
            QuestItemDefinition def =
                    QuestItemManager.get(stack.id());
            QuestLogDataPacket.Item item = new QuestLogDataPacket.Item();
            item.id = stack.id();
            item.count = stack.count();
            if (def != null) {
                item.name = def.name;
                item.nameColor = def.nameColorRgb();
                item.description = def.description;
                item.texture = def.texture;
                item.rare = def.isRare();
            } else {
                item.name = stack.id();
                item.description = "Unknown quest item (no item.json found)";
            }
            items.add(item);
        }
        return items;
    }

    /** Builds the list straight from the player's own NPC-scoped progress flags. */
    public static List<QuestLogDataPacket.Entry> buildEntries(ServerPlayer player) {
        List<QuestLogDataPacket.Entry> entries = new ArrayList<>();
        // When each entry was last touched; the log is ordered newest first.
        Map<String, Integer> touchedAt = new HashMap<>();
        // Walks every quest of every definition in QuestManager.all(). Each entry id joins the two
        // keys, so definition "a" with quest "b" becomes "a:b".
        for (Map.Entry<String, Map<String, QuestDefinition>> perNpc
                : QuestManager.all().entrySet()) {
            String defId = perNpc.getKey();
            for (Map.Entry<String, QuestDefinition> q
                    : perNpc.getValue().entrySet()) {
                QuestDefinition quest = q.getValue();

                // Completion takes priority over activity: a quest whose completed flag is above
                // zero is never also marked active. An empty flag name makes that state
                // unreachable. A quest with neither state is left out of the log.
                boolean completed = !quest.completedFlag.isEmpty()
                        && NpcProgress.getFlag(player, defId, quest.completedFlag) > 0;
                boolean active = !completed && !quest.activeFlag.isEmpty()
                        && NpcProgress.getFlag(player, defId, quest.activeFlag) > 0;
                if (!completed && !active) continue;

                QuestLogDataPacket.Entry entry = new QuestLogDataPacket.Entry();
                entry.questId = defId + ":" + q.getKey();
                entry.name = quest.name;
                entry.category = quest.category;
                entry.description = quest.description;
                entry.completed = completed;
                entry.rewardXp = quest.rewards.xp;
                // Each reward adds exactly one element to each of the five parallel reward lists,
                // which keeps them aligned by position. The claim flag for reward ri is
                // "__claim:<quest>:<ri>", so it is tied to the reward's index in the definition.
                for (int ri = 0; ri < quest.rewards.items.size(); ri++) {
                    QuestDefinition.RewardItem item =
                            quest.rewards.items.get(ri);
                    // Quest-item rewards get a "questitem:" prefix and take their name and texture
                    // from the item definition. If the definition is missing, they fall back to
                    // the raw id and an empty texture. Plain items get an empty name and texture.
                    if (item.isQuestItem()) {
                        QuestItemDefinition qdef =
                                QuestItemManager.get(item.questItem);
                        entry.rewardItems.add("questitem:" + item.questItem);
                        entry.rewardNames.add(qdef == null ? item.questItem : qdef.name);
                        entry.rewardTextures.add(qdef == null ? "" : qdef.texture);
                    } else {
                        entry.rewardItems.add(item.item);
                        entry.rewardNames.add("");
                        entry.rewardTextures.add("");
                    }
                    entry.rewardCounts.add(item.count);
                    entry.rewardClaimed.add(NpcProgress.getFlag(player, defId,
                            "__claim:" + q.getKey() + ":" + ri) > 0);
                }
                entry.xpClaimed = NpcProgress.getFlag(player, defId,
                        "__claim:" + q.getKey() + ":xp") > 0;
                // Pending means the quest is done and some reward is still unclaimed.
                boolean anyUnclaimed = quest.rewards.xp > 0 && !entry.xpClaimed;
                for (int ri = 0; ri < entry.rewardClaimed.size(); ri++) {
                    if (!entry.rewardClaimed.get(ri)) anyUnclaimed = true;
                }
                entry.rewardsPending = completed && anyUnclaimed;
                entry.read = NpcProgress.getFlag(player, defId,
                        "__read:" + q.getKey()) > 0;
                // Sort key: the later of the touch marker and the completion time.
                entry.completedAt = NpcProgress.getFlag(player, defId,
                        "__done_at:" + q.getKey());
                int touched = NpcProgress.getFlag(player, defId,
                        "__touch:" + q.getKey());
                // The sort key is the larger of the two flag values. A quest with neither flag set
                // sorts with key 0, behind any quest that has been touched.
                touchedAt.put(entry.questId, Math.max(touched, entry.completedAt));

                for (int oi = 0; oi < quest.objectives.size(); oi++) {
                    QuestDefinition.Objective objective =
                            quest.objectives.get(oi);
                    // A conditionally-hidden objective stays out of the log until
                    // its gate flag reaches the required count.
                    if (!objective.hiddenUntil.isEmpty()
                            && NpcProgress.getFlag(player,
                            QuestAdmin.hiddenUntilOwner(defId, objective),
                            objective.hiddenUntil) < objective.hiddenUntilCount) continue;
                    // A completed quest shows every objective as full without reading progress.
                    // Otherwise progress is capped at the target, so 7 against a count of 5 is
                    // shown as 5.
                    int progress = completed ? objective.count
                            : QuestAdmin.progress(player, defId, objective);
                    entry.objectiveTexts.add(objective.text);
                    entry.objectiveProgress.add(Math.min(progress, objective.count));
                    entry.objectiveTargets.add(objective.count);
                    // objectiveIndices keeps each objective's position in the definition. With
                    // objective 1 hidden, the entry lists indices 0 and 2.
                    entry.objectiveIndices.add(oi);
                }
                entries.add(entry);
            }
        }
        // Newest first; the stable sort keeps map order among equal markers.
        entries.sort(java.util.Comparator.comparingInt(
                (QuestLogDataPacket.Entry e) -> touchedAt.getOrDefault(e.questId, 0))
                .reversed());
        return entries;
    }
}

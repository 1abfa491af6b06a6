package com.quadavik.legendarynpc.network;

import com.quadavik.legendarynpc.config.QuestDefinition;
import com.quadavik.legendarynpc.config.QuestManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.compat.PlayerGive;
import com.quadavik.legendarynpc.quest.QuestItems;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client → Server: claim one reward of a completed quest. The claimed reward
 * gets its own {@code __claim:*} flag, so it can only be claimed once. The
 * quest log is re-sent after the claim.
 */
public class ClaimQuestRewardPacket {

    public final String questId;
    public final int slot;   // index into rewards.items, or negative = the XP reward

    public ClaimQuestRewardPacket(String questId, int slot) {
        this.questId = questId;
        this.slot = slot;
    }

    public static void encode(ClaimQuestRewardPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.questId);
        buf.m_130130_(pkt.slot);
    }

    public static ClaimQuestRewardPacket decode(FriendlyByteBuf buf) {
        return new ClaimQuestRewardPacket(buf.m_130277_(), buf.m_130242_());
    }

    public static void handle(ClaimQuestRewardPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        ctxSupplier.get().enqueueWork(() -> {
            ServerPlayer player = ctxSupplier.get().getSender();
            if (player == null) return;
            // questId has the form definition:quest and is split at the first colon. For example,
            // "smith:forge_1" gives definition "smith" and key "forge_1". A missing colon or a
            // leading colon drops the packet.
            int colon = pkt.questId.indexOf(':');
            if (colon <= 0) return;
            String definitionId = pkt.questId.substring(0, colon);
            String questKey = pkt.questId.substring(colon + 1);
            // An unknown definition or quest key ends silently, with no reply.
            Map<String, QuestDefinition> quests = QuestManager.all().get(definitionId);
            QuestDefinition quest = quests == null ? null : quests.get(questKey);
            if (quest == null) return;
            // Only quests whose completed flag is set can be claimed.
            boolean completed = !quest.completedFlag.isEmpty()
                    && NpcProgress.getFlag(player, definitionId, quest.completedFlag) > 0;
            if (!completed) return;
            // One claim per reward: checked, then flagged only after the
            // reward was handed over.
            String claimKey = "__claim:" + questKey + ":"
                    + (pkt.slot < 0 ? "xp" : pkt.slot);
            // Slot 2 of quest forge_1 uses "__claim:forge_1:2", and any negative slot uses
            // "__claim:forge_1:xp". If the flag is already set, the claim ends here.
            if (NpcProgress.getFlag(player, definitionId, claimKey) > 0) return;
            if (pkt.slot < 0) {
                // An XP reward of zero or less cannot be claimed and sets no flag.
                if (quest.rewards.xp <= 0) return;
                player.m_6756_(quest.rewards.xp);
            } else {
                // A slot past the end of the reward list is dropped without a reply.
                if (pkt.slot >= quest.rewards.items.size()) return;
                QuestDefinition.RewardItem reward = quest.rewards.items.get(pkt.slot);
                // In both branches a count below 1 is raised to 1.
                if (reward.isQuestItem()) {
                    // give() returns false when the quest item could not be given.
                    if (!QuestItems.give(player, reward.questItem, Math.max(1, reward.count), null, definitionId)) return;
                } else {
                    Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(reward.item));
                    // An unregistered id, or a lookup that gives Items.f_41852_, ends the claim
                    // with no flag set.
                    if (item == null || item == Items.f_41852_) return;
                    ItemStack stack = new ItemStack(item, Math.max(1, reward.count));
                    int space = PlayerGive.spaceFor(player, stack);
                    // Space is checked for the whole count before anything is given, so a claim
                    // never hands over only part of the reward.
                    if (space < stack.m_41613_()) {
                        // Not enough inventory space: tell the client the claim was denied.
                        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new QuestClaimDeniedPacket(pkt.questId, pkt.slot));
                        return;
                    }
                    int remaining = stack.m_41613_();
                    // The reward is given in parts no bigger than m_41741_ of the stack. For
                    // example, 100 items with a limit of 64 go as 64 and then 36.
                    while (remaining > 0) {
                        ItemStack part = new ItemStack(item,
                                Math.min(remaining, stack.m_41741_()));
                        PlayerGive.give(player, part);
                        remaining -= part.m_41613_();
                    }
                }
            }
            // The flag is set last, so every early return above leaves the reward claimable.
            NpcProgress.setFlag(player, definitionId, claimKey, 1);
            // The quest log is re-sent so the client reflects the claim.
            RequestQuestLogPacket.sendTo(player);
        });
        ctxSupplier.get().setPacketHandled(true);
    }
}

package com.quadavik.legendarynpc.data;

import com.quadavik.legendarynpc.api.abilities.AbilitiesChangedEvent;
import com.quadavik.legendarynpc.quest.PlayerAbilities;
import com.quadavik.legendarynpc.quest.QuestEvents;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Public entry point for one player's progress record for an NPC.
 */
public final class NpcProgress {

    /** Flag-name prefix for a temporary flag's hidden expiry deadline. */
    public static final String EXPIRY_PREFIX = "__expire:";

    private NpcProgress() {}

    /**
     * All progress lives in one server-wide store. The player only selects the server and their
     * id.
     */
    private static NpcProgressData store(ServerPlayer player) {
        return NpcProgressData.get(player.f_8924_);
    }

    private static PlayerNpcProgress record(ServerPlayer player, String definitionId) {
        return store(player).get(player.m_20148_(), definitionId);
    }

    /** Mark the store dirty after in-place data changes that bypass the stored-value APIs below. */
    public static void markDirty(ServerPlayer player) {
        store(player).markDirty();
    }

    /** A flag's value, or 0 if unset. A temporary flag whose hidden expiry deadline has passed auto-clears here and reads as 0 (see {@link #setFlagFor}). */
    public static int getFlag(ServerPlayer player, String definitionId, String flag) {
        int value = record(player, definitionId).getFlag(flag);
        // Zero needs no expiry check. A flag named with the expiry prefix is returned raw, so
        // reading a deadline never looks up a deadline of its own.
        if (value == 0 || flag.startsWith(EXPIRY_PREFIX)) {
            return value;
        }
        int expiry = record(player, definitionId).getFlag(EXPIRY_PREFIX + flag);
        if (expiry <= 0) {
            return value; // permanent - no deadline
        }
        // Expired once the current second reaches the deadline: a deadline of 105 is active at 104
        // and expired at 105.
        if (nowSeconds(player) < expiry) {
            return value; // still active
        }
        // Expired: drop the marker and zero the flag.
        record(player, definitionId).setFlag(EXPIRY_PREFIX + flag, 0);
        // Only the flag's own drop to 0 goes through setFlag, so quest listeners and the counter
        // index see it. The marker above is cleared without events.
        setFlag(player, definitionId, flag, 0);
        return 0;
    }

    /**
     * Set a TEMPORARY flag: it holds {@code value} for {@code ticks} game ticks (rounded to whole
     * seconds), then auto-clears, persisting across server restarts via a hidden expiry deadline.
     * {@code ticks <= 0} makes it permanent (clears any deadline).
     */
    public static void setFlagFor(ServerPlayer player, String definitionId, String flag, int value, int ticks) {
        setFlag(player, definitionId, flag, value);
        if (ticks <= 0) {
            record(player, definitionId).setFlag(EXPIRY_PREFIX + flag, 0);
        } else {
            // Rounds down to whole seconds with a minimum of 1: 30 ticks gives 1 second and 100
            // ticks gives 5, so a flag set at second 40 has deadline 45.
            record(player, definitionId).setFlag(EXPIRY_PREFIX + flag, nowSeconds(player) + Math.max(1, ticks / 20));
        }
        store(player).markDirty();
    }

    /** Game time of the player's level in whole seconds (the expiry clock for temporary flags). */
    private static int nowSeconds(ServerPlayer player) {
        return (int) (player.m_284548_().m_46467_() / 20L);
    }

    /** All flags for {@code definitionId} at once. */
    public static Map<String, Integer> allFlags(ServerPlayer player, String definitionId) {
        return record(player, definitionId).allFlags();
    }

    public static void setFlag(ServerPlayer player, String definitionId, String flag, int value) {
        // The old value is read before the write and the new one after, so listeners get the
        // stored result. Setting 0 removes the flag and reports 0.
        int old = record(player, definitionId).getFlag(flag);
        record(player, definitionId).setFlag(flag, value);
        store(player).markDirty();
        noteCounterChange(player, flag);
        QuestEvents.flagChanged(player, definitionId, flag, old, record(player, definitionId).getFlag(flag));
    }

    /**
     * A sum of 0 removes the flag, as setFlag with 0 does.
     */
    public static void addFlag(ServerPlayer player, String definitionId, String flag, int delta) {
        int old = record(player, definitionId).getFlag(flag);
        record(player, definitionId).addFlag(flag, delta);
        store(player).markDirty();
        noteCounterChange(player, flag);
        QuestEvents.flagChanged(player, definitionId, flag, old, record(player, definitionId).getFlag(flag));
    }

    /** Wipe all flags, seen screens and quest items for this NPC, and refresh the player's abilities. */
    public static void resetProgress(ServerPlayer player, String definitionId) {
        // Board XP, merchant level and per-board sales are kept. Only flags, seen screens and this
        // record's quest items are cleared.
        record(player, definitionId).clearProgress();
        store(player).markDirty();
        // The counters were zeroed, so the cached index must go, or it would keep crediting them.
        CounterIndex.invalidate(player);
        refreshAbilities(player);
    }

    /** Wipe the player's progress on EVERY NPC (reset-all), and refresh their abilities. */
    public static void resetAllProgress(ServerPlayer player) {
        // This also removes the "*" record, so global quest items are wiped too. No flag-change
        // events fire for the cleared flags.
        store(player).clearAll(player.m_20148_());
        CounterIndex.invalidate(player);
        refreshAbilities(player);
    }

    private static void refreshAbilities(ServerPlayer player) {
        PlayerAbilities.refresh(player, AbilitiesChangedEvent.Reason.CHANGED);
    }

    /**
     * Any change to a {@code __count:} flag drops the player's {@link CounterIndex}, so it is
     * rebuilt from the current flags on the next event.
     */
    private static void noteCounterChange(ServerPlayer player, String flag) {
        if (flag != null && flag.startsWith("__count:")) {
            CounterIndex.invalidate(player);
        }
    }

    /** True only the first time this screen is seen for this NPC. */
    public static boolean markSeenFirstTime(ServerPlayer player, String definitionId, String screen) {
        boolean first = record(player, definitionId).markSeen(screen);
        // Marks dirty only when the set actually grew, so repeat views write nothing.
        if (first) {
            store(player).markDirty();
        }
        return first;
    }

    /** A board's accrued XP. */
    public static int getMerchantXp(ServerPlayer player, String definitionId, String boardId) {
        return record(player, definitionId).sells(boardId).xp;
    }

    /** Set a board's XP to an exact value (clamped at 0). */
    public static void setMerchantXp(ServerPlayer player, String definitionId, String boardId, int amount) {
        record(player, definitionId).sells(boardId).xp = Math.max(0, amount);
        store(player).markDirty();
    }

    /** Zero this NPC's XP on every board. */
    public static void resetMerchantXp(ServerPlayer player, String definitionId) {
        record(player, definitionId).clearBoardXp();
        store(player).markDirty();
    }

    /** Add to a board's XP (the result is clamped at 0). */
    public static void addMerchantXp(ServerPlayer player, String definitionId, String boardId, int amount) {
        PlayerNpcProgress.SellData d = record(player, definitionId).sells(boardId);
        // Example: 5 XP plus an amount of -8 gives 0, not -3.
        d.xp = Math.max(0, d.xp + amount);
        store(player).markDirty();
    }

    /** The tracking data for one board (exposed so its fields can be edited directly). */
    public static PlayerNpcProgress.SellData sells(ServerPlayer player, String definitionId, String boardId) {
        // The returned object is live. Call markDirty after editing its fields, or the change may
        // not be saved.
        return record(player, definitionId).sells(boardId);
    }

    /**
     * QUEST ITEMS: a global (NPC-agnostic) per-player tally stored on a reserved definition
     * id ("*").
     */
    private static PlayerNpcProgress itemRecord(ServerPlayer player) {
        // "*" is shared across NPCs. Resetting one NPC's progress leaves it alone unless that id
        // is "*".
        return record(player, "*");
    }

    /** How many of {@code itemId} the player holds (0 if none). */
    public static int getQuestItem(ServerPlayer player, String itemId) {
        return itemRecord(player).getQuestItem(itemId);
    }

    /** Set the player's count for {@code itemId}; a count of 0 or less removes the entry. */
    public static void setQuestItem(ServerPlayer player, String itemId, int count) {
        itemRecord(player).setQuestItem(itemId, count);
        store(player).markDirty();
    }

    /** Every item the player holds. */
    public static List<PlayerNpcProgress.QuestItemStack> questItems(ServerPlayer player) {
        return itemRecord(player).questItems();
    }

    /** Wipe the player's entire quest-item tally. */
    public static void clearQuestItems(ServerPlayer player) {
        itemRecord(player).clearQuestItems();
        store(player).markDirty();
        refreshAbilities(player);
    }
}

package com.quadavik.legendarynpc.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** One player's persistent progress record for one NPC definition. */
public class PlayerNpcProgress {

    private final Map<String, Integer> flags = new HashMap<>();
    private final Set<String> seenScreens = new HashSet<>();
    private int merchantLevel = 1;
    /** Accrued merchant experience. */
    private int merchantXp = 0;
    /** Per-board tracking (keyed by board id). */
    private final Map<String, SellData> sells = new HashMap<>();

    /** Quest items: item id -> count. LinkedHashMap keeps insertion order. */
    private final LinkedHashMap<String, Integer> questItems = new LinkedHashMap<>();

    /** A snapshot of one held quest item, for display. */
    public record QuestItemStack(String id, int count) {}

    /** How many of a given quest item this player holds (0 if none). */
    public int getQuestItem(String id) {
        return questItems.getOrDefault(id, 0);
    }

    /** Set the count of a quest item; a count of 0 or less removes the entry entirely. */
    public void setQuestItem(String id, int count) {
        if (count <= 0) questItems.remove(id);
        else questItems.put(id, count);
    }

    /** All held quest items, in the order they were gained. */
    public List<QuestItemStack> questItems() {
        // This is a snapshot list; changing it does not change the held items.
        List<QuestItemStack> out = new ArrayList<>(questItems.size());
        questItems.forEach((id, count) -> out.add(new QuestItemStack(id, count)));
        return out;
    }

    /** Clear every held quest item. */
    public void clearQuestItems() {
        questItems.clear();
    }

    public int getFlag(String name) {
        return flags.getOrDefault(name, 0);
    }

    /** All flags, sorted by name. */
    public Map<String, Integer> allFlags() {
        // A sorted copy; edits to it do not reach the stored flags.
        return new TreeMap<>(flags);
    }

    public void setFlag(String name, int value) {
        // Zero is never stored, so an absent flag and a zero flag read the same and neither is
        // saved.
        if (value == 0) {
            flags.remove(name);
        } else {
            flags.put(name, value);
        }
    }

    public void addFlag(String name, int delta) {
        setFlag(name, getFlag(name) + delta);
    }

    /** Clear all flags, seen screens and quest items, fully resetting this NPC's progress. */
    public void clearProgress() {
        flags.clear();
        seenScreens.clear();
        questItems.clear();
    }

    /** Zero the experience on every board. */
    public void clearBoardXp() {
        // Only xp is zeroed; the rotation day and sale counts are kept.
        sells.values().forEach(d -> d.xp = 0);
    }

    public boolean hasSeen(String screen) {
        return seenScreens.contains(screen);
    }

    public boolean markSeen(String screen) {
        return seenScreens.add(screen);
    }

    public int getMerchantLevel() {
        return merchantLevel;
    }

    /** Set the merchant level (at least 1). */
    public void setMerchantLevel(int level) {
        this.merchantLevel = Math.max(1, level);
    }

    /** Accrued merchant experience. */
    public int getMerchantXp() {
        return merchantXp;
    }

    /** Add merchant experience. */
    public void addMerchantXp(int amount) {
        this.merchantXp += amount;
    }

    public void setMerchantXp(int amount) {
        this.merchantXp = Math.max(0, amount);
    }

    /** Per-board tracking, created lazily. */
    public SellData sells(String boardId) {
        // Creates an empty SellData on first access and keeps it, so it is saved with the record
        // even if never changed.
        return sells.computeIfAbsent(boardId, k -> new SellData());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag flagsTag = new CompoundTag();
        // Flags are written as ints keyed by flag name. Zero flags are not in the map, so none are
        // written.
        flags.forEach(flagsTag::m_128405_);
        tag.m_128365_("Flags", flagsTag);

        ListTag seenTag = new ListTag();
        for (String s : seenScreens) {
            seenTag.add(StringTag.m_129297_(s));
        }
        tag.m_128365_("Seen", seenTag);
        tag.m_128405_("MerchantLevel", merchantLevel);
        tag.m_128405_("MerchantXp", merchantXp);
        CompoundTag sellsTag = new CompoundTag();
        // Each board is a child compound keyed by its board id.
        sells.forEach((boardId, data) -> sellsTag.m_128365_(boardId, data.save()));
        tag.m_128365_("Sells", sellsTag);
        // A list rather than a compound, so the gain order kept by the LinkedHashMap survives a
        // save and load.
        ListTag itemsTag = new ListTag();
        questItems.forEach((id, count) -> {
            CompoundTag item = new CompoundTag();
            item.m_128359_("Id", id);
            item.m_128405_("Count", count);
            itemsTag.add(item);
        });
        tag.m_128365_("QuestItems", itemsTag);
        return tag;
    }

    public static PlayerNpcProgress load(CompoundTag tag) {
        PlayerNpcProgress p = new PlayerNpcProgress();
        CompoundTag flagsTag = tag.m_128469_("Flags");
        for (String key : flagsTag.m_128431_()) {
            p.flags.put(key, flagsTag.m_128451_(key));
        }
        // 8 = string list elements
        ListTag seenTag = tag.m_128437_("Seen", 8);
        for (int i = 0; i < seenTag.size(); i++) {
            p.seenScreens.add(seenTag.m_128778_(i));
        }
        // A missing or non-positive stored level reads as 1, matching setMerchantLevel.
        p.merchantLevel = Math.max(1, tag.m_128451_("MerchantLevel"));
        p.merchantXp = tag.m_128451_("MerchantXp");
        CompoundTag sellsTag = tag.m_128469_("Sells");
        for (String boardId : sellsTag.m_128431_()) {
            p.sells.put(boardId, SellData.load(sellsTag.m_128469_(boardId)));
        }
        // 10 = compound list elements
        ListTag itemsTag = tag.m_128437_("QuestItems", 10);
        for (int i = 0; i < itemsTag.size(); i++) {
            CompoundTag item = itemsTag.m_128728_(i);
            String id = item.m_128461_("Id");
            int count = item.m_128451_("Count");
            // Skips entries with an empty id or a non-positive count, the same rule setQuestItem
            // enforces.
            if (!id.isEmpty() && count > 0) p.questItems.put(id, count);
        }
        return p;
    }

    /** Per-board state: rotation day, gained experience, and per-trade sale tracking. */
    public static class SellData {
        /** The rotation day last recorded for this board; -1 = never. */
        public long lastRotationDay = -1;
        public int xp = 0;
        public final Map<Integer, Integer> sold = new HashMap<>();

        public int soldCount(int tradeIndex) {
            return sold.getOrDefault(tradeIndex, 0);
        }

        public void increment(int tradeIndex) {
            // An unseen trade starts at 1; otherwise 1 is added.
            sold.merge(tradeIndex, 1, Integer::sum);
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("LastRotationDay", lastRotationDay);
            t.m_128405_("Xp", xp);
            CompoundTag soldTag = new CompoundTag();
            // Compound keys are strings, so trade indexes are stored as decimal text and parsed
            // back on load.
            sold.forEach((idx, count) -> soldTag.m_128405_(String.valueOf(idx), count));
            t.m_128365_("Sold", soldTag);
            return t;
        }

        public static SellData load(CompoundTag t) {
            SellData d = new SellData();
            d.lastRotationDay = t.m_128454_("LastRotationDay");
            d.xp = t.m_128451_("Xp");
            CompoundTag soldTag = t.m_128469_("Sold");
            for (String key : soldTag.m_128431_()) {
                try {
                    // A key that is not a whole number is dropped; the remaining counts still
                    // load.
                    d.sold.put(Integer.parseInt(key), soldTag.m_128451_(key));
                } catch (NumberFormatException ignored) {
                    // skip malformed key
                }
            }
            return d;
        }
    }
}

package com.quadavik.legendarynpc.config;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * GSON model of a trade board: its leveling curve, display settings and trades.
 */
public class BoardDefinition {

    /**
     * The board's leveling mode. {@code "open"} ignores each trade's {@code level};
     * {@code "unlock"} keeps the level gating and lets each trade's {@code level}
     * pick the level that unlocks it.
     */
    public String leveling = "open";

    /** The board's title. */
    public String title;

    /** The board's message text. */
    public String message;

    /** Level the board starts at. */
    public int start_level = 0;

    /** Upper bound for {@link #maxLevel()} on leveled boards. */
    public int max_level = 10;

    /** LEVELUP_XP: XP needed to level up the first time. 0 = levels do not exist. */
    @SerializedName("levelup_xp")
    public int levelupXp = 0;

    /** XP_ADDED_PER_LEVEL: each subsequent level costs this much more than the previous. */
    @SerializedName("xp_added_per_level")
    public int xpAddedPerLevel = 0;

    @SerializedName("restock_time")
    public int restock_time = 0;

    /** Board color, red by default. */
    public String color = "red";

    /**
     * Null when the JSON has no "trades" key, so every reader checks for null first.
     */
    public List<Trade> trades;

    /**
     * A trade as written in JSON. ResolvedTrade holds the same trade with its items parsed.
     */
    public static class Trade {
        /** Cost items in {@link #parseItem} form. */
        public List<String> cost = new ArrayList<>();
        /** Result item in {@link #parseItem} form. */
        public String result = "";
        public int xp = 0;
        public int max_sells = 0;
        /** Level that unlocks the trade when the board's leveling is "unlock". */
        public int level = 0;
    }

    public static class ResolvedTrade {
        public final List<ItemStack> cost;
        public final ItemStack result;
        public final int xp;
        public final int maxSells;
        /** Level required to unlock; 0 when the board is not leveled. */
        public final int unlockLevel;
        /** Index into the source list the trade came from, or -1 when none. */
        public final int sourceIndex;

        /**
         * For trades not tied to a source list; sourceIndex is -1.
         */
        public ResolvedTrade(List<ItemStack> cost, ItemStack result, int xp, int maxSells, int unlockLevel) {
            this(cost, result, xp, maxSells, unlockLevel, -1);
        }

        public ResolvedTrade(List<ItemStack> cost, ItemStack result, int xp, int maxSells, int unlockLevel,
                             int sourceIndex) {
            this.cost = cost;
            this.result = result;
            this.xp = xp;
            this.maxSells = maxSells;
            this.unlockLevel = unlockLevel;
            this.sourceIndex = sourceIndex;
        }
    }

    /** Total XP required to go from {@code currentLevel} to {@code currentLevel + 1}. */
    public int xpForLevelUp(int currentLevel) {
        // Each level costs a fixed step more than the one before. With levelup_xp 100 and
        // xp_added_per_level 50: 100 for 0 to 1, 150 for 1 to 2, 200 for 2 to 3.
        return levelupXp + currentLevel * xpAddedPerLevel;
    }

    /** Sum of every per-level cost from level 0 up to {@code level}: the XP total for that level. */
    public int cumulativeXp(int level) {
        int total = 0;
        // With those numbers cumulativeXp(3) = 100 + 150 + 200 = 450, and cumulativeXp(0) = 0.
        for (int k = 0; k < level; k++) total += xpForLevelUp(k);
        return total;
    }

    /** Levels a raw {@code xp} total earns. 0 if {@link #levelupXp} is 0 (levels do not exist). */
    public int earnedLevels(int xp) {
        // With levelup_xp at 0 there are no levels, whatever xp_added_per_level says.
        if (levelupXp <= 0) return 0;
        int level = 0;
        int needed = 0;
        // Capped at 1000 levels; stops when a level costs nothing or the total overflows.
        for (; level < 1000; level++) {
            int next = needed + xpForLevelUp(level);
            // next <= needed catches a level that costs zero or less, and int overflow. With
            // 100/50 and xp 260: 100 is reached, 250 is reached, 450 is not, so the result is 2.
            if (next <= needed || xp < next) break;
            needed = next;
        }
        return level;
    }

    /** 0..1 progress through the board's current level (see {@link #cumulativeXp}). */
    public float levelProgress(int xp) {
        if (levelupXp <= 0) return 0f;
        // With xp 260: level 2, cur 250, next 450, progress (260 - 250) / 200 = 0.05.
        int level = earnedLevels(xp);
        int cur = cumulativeXp(level);
        int next = cumulativeXp(level + 1);
        // A level that costs nothing, or an overflowed total, shows as full.
        if (next <= cur) return 1.0f;
        return Math.max(0f, Math.min(1f, (xp - cur) / (float) (next - cur)));
    }

    /** Highest trade level, capped by {@link #max_level}; 1 for boards that are not leveled. */
    public int maxLevel() {
        // An "open" board has exactly one level.
        if (!isLeveled()) return 1;
        int max = 1;
        if (trades != null) {
            // Starting at 1 lifts trade levels of 0 or below to 1.
            for (Trade t : trades) max = Math.max(max, t.level);
        }
        // A max_level below 1 counts as 1, so the result is never below 1.
        return Math.min(max, Math.max(1, max_level));
    }

    public boolean isLeveled() {
        return "unlock".equalsIgnoreCase(leveling);
    }

    /** Every trade resolved to stacks, sorted by unlock level. */
    public List<ResolvedTrade> resolvedTrades() {
        List<ResolvedTrade> out = new ArrayList<>();
        if (trades != null) {
            for (int i = 0; i < trades.size(); i++) {
                Trade t = trades.get(i);
                // On open boards every trade unlocks at 0.
                out.add(resolve(t, isLeveled() ? t.level : 0, i));
            }
        }
        // List.sort is stable, so trades with the same unlock level keep their file order.
        // sourceIndex still gives the original position.
        out.sort((a, b) -> Integer.compare(a.unlockLevel, b.unlockLevel));
        return out;
    }

    private static ResolvedTrade resolve(Trade t, int unlockLevel, int sourceIndex) {
        List<ItemStack> cost = new ArrayList<>();
        for (String c : t.cost) {
            ItemStack s = parseItem(c);
            // Unknown or blank cost entries are dropped, so the list can be shorter than the JSON
            // or empty. An empty result stack is kept as is.
            if (!s.m_41619_()) cost.add(s);
        }
        ItemStack result = parseItem(t.result);
        return new ResolvedTrade(cost, result, t.xp, t.max_sells, unlockLevel, sourceIndex);
    }

    /**
     * Parses "item xCount" with optional trailing NBT, e.g.
     * {@code minecraft:enchanted_book x2{StoredEnchantments:[{id:"minecraft:protection",lvl:4}]}}.
     * Unknown items and blank specs give an empty stack; bad NBT is ignored.
     */
    public static ItemStack parseItem(String spec) {
        if (spec == null || spec.isBlank()) return ItemStack.f_41583_;
        spec = spec.trim();
        String nbt = null;
        // NBT is split off at the first '{' before the count is read, so an " x" inside the NBT is
        // never taken as the count.
        int brace = spec.indexOf('{');
        if (brace >= 0) {
            nbt = spec.substring(brace).trim();
            spec = spec.substring(0, brace).trim();
        }
        int count = 1;
        String idStr = spec;
        // "minecraft:stone x4" gives id minecraft:stone and count 4. If no number follows " x",
        // the id is still cut there and the count stays 1.
        int x = spec.lastIndexOf(" x");
        if (x >= 0) {
            idStr = spec.substring(0, x).trim();
            try {
                count = Integer.parseInt(spec.substring(x + 2).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        ResourceLocation id = ResourceLocation.m_135820_(idStr);
        if (id == null) return ItemStack.f_41583_;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return ItemStack.f_41583_;
        // A count of 0 or less becomes 1.
        ItemStack stack = new ItemStack(item, Math.max(1, count));
        if (nbt != null && !nbt.isEmpty()) {
            try {
                stack.m_41751_(TagParser.m_129359_(nbt));
            } catch (Exception e) {
                // bad nbt: keep the stack without it
            }
        }
        return stack;
    }

    /**
     * Serializes a stack to the {@link #parseItem} form "id xN {nbt}", the string a
     * cost/result entry uses.
     */
    public static String describeItem(ItemStack s) {
        if (s == null || s.m_41619_()) return "";
        StringBuilder sb = new StringBuilder(String.valueOf(ForgeRegistries.ITEMS.getKey(s.m_41720_())));
        // A count of 1 is left out; parseItem reads a missing count as 1.
        if (s.m_41613_() > 1) sb.append(" x").append(s.m_41613_());
        if (s.m_41783_() != null && !s.m_41783_().m_128456_()) sb.append(' ').append(s.m_41783_());
        return sb.toString();
    }
}

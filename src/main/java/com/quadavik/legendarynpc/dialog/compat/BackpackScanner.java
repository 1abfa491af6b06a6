package com.quadavik.legendarynpc.dialog.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Counts and removes items across the player's inventory including items inside containers
 * carried in a slot stack. The vanilla inventory is checked, then the Forge capability on any
 * carried stack, then Backpacked's backpacks if it's installed, then the Legendary Inventory
 * extended inventory if it's installed.
 */
public final class BackpackScanner {

    private BackpackScanner() {}

    /** Count of a specific item (with this exact item, count, and nbt) anywhere in the player. */
    public static int countMatching(Player player, ItemStack like) {
        int total = 0;
        // Each carried stack counts itself plus, when it has an item-handler capability, that
        // handler's contents. This goes one level deep only, so a container inside a container is
        // not opened.
        for (ItemStack s : baseStacks(player)) {
            if (ItemStack.m_41656_(s, like)) {
                total += s.m_41613_();
            }
            total += countInHandler(s, like);
        }
        for (net.minecraft.world.Container bp : backpackedContainers(player)) {
            total += countInContainer(bp, like);
        }
        for (net.minecraftforge.items.IItemHandler h : extendedHandlers(player)) {
            for (int i = 0; i < h.getSlots(); i++) {
                if (ItemStack.m_41656_(h.getStackInSlot(i), like)) {
                    total += h.getStackInSlot(i).m_41613_();
                }
            }
        }
        return total;
    }

    /**
     * Counts every stack matching a predicate, including inside any carried container's capability,
     * inside Backpacked backpacks, and in the extended inventory.
     */
    public static int countMatching(Player player, java.util.function.Predicate<ItemStack> match) {
        int total = 0;
        for (ItemStack s : baseStacks(player)) {
            // Empty stacks are skipped before the predicate, so a predicate never sees an empty
            // stack.
            if (!s.m_41619_() && match.test(s)) {
                total += s.m_41613_();
            }
            net.minecraftforge.items.IItemHandler handler = s.getCapability(
                    net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack in = handler.getStackInSlot(i);
                    if (!in.m_41619_() && match.test(in)) {
                        total += in.m_41613_();
                    }
                }
            }
        }
        for (net.minecraft.world.Container bp : backpackedContainers(player)) {
            for (int i = 0; i < bp.m_6643_(); i++) {
                ItemStack in = bp.m_8020_(i);
                if (!in.m_41619_() && match.test(in)) {
                    total += in.m_41613_();
                }
            }
        }
        for (net.minecraftforge.items.IItemHandler h : extendedHandlers(player)) {
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack in = h.getStackInSlot(i);
                if (!in.m_41619_() && match.test(in)) {
                    total += in.m_41613_();
                }
            }
        }
        return total;
    }

    /**
     * Per-item totals for every stack matching a predicate, summed across carried stacks, their
     * container capabilities, Backpacked backpacks, and the extended inventory. Grouping by item
     * means three of A plus one of B is not four of the same.
     */
    public static java.util.Map<net.minecraft.world.item.Item, Integer> countByItem(
            Player player, java.util.function.Predicate<ItemStack> match) {
        // Keyed by Item, so stacks of the same item that differ in their data still add up
        // together. Insertion order is scan order: carried stacks, their handlers, backpacks, then
        // the extended inventory. bestSameItem breaks ties on that order.
        java.util.Map<net.minecraft.world.item.Item, Integer> totals = new java.util.LinkedHashMap<>();
        for (ItemStack s : baseStacks(player)) {
            if (!s.m_41619_() && match.test(s)) {
                totals.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
            }
            net.minecraftforge.items.IItemHandler handler = s.getCapability(
                    net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack in = handler.getStackInSlot(i);
                    if (!in.m_41619_() && match.test(in)) {
                        totals.merge(in.m_41720_(), in.m_41613_(), Integer::sum);
                    }
                }
            }
        }
        for (net.minecraft.world.Container bp : backpackedContainers(player)) {
            for (int i = 0; i < bp.m_6643_(); i++) {
                ItemStack in = bp.m_8020_(i);
                if (!in.m_41619_() && match.test(in)) {
                    totals.merge(in.m_41720_(), in.m_41613_(), Integer::sum);
                }
            }
        }
        for (net.minecraftforge.items.IItemHandler h : extendedHandlers(player)) {
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack in = h.getStackInSlot(i);
                if (!in.m_41619_() && match.test(in)) {
                    totals.merge(in.m_41720_(), in.m_41613_(), Integer::sum);
                }
            }
        }
        return totals;
    }

    /** Highest single-item total for stacks matching a predicate: "n of the same item". */
    public static int countSameItem(Player player, java.util.function.Predicate<ItemStack> match) {
        // Returns 0 when nothing matches. Example: 3 of A and 1 of B gives 3, not 4.
        int best = 0;
        for (int n : countByItem(player, match).values()) {
            best = Math.max(best, n);
        }
        return best;
    }

    /**
     * The item to take when an action removes "n of the same item": which one is ambiguous when
     * several qualify, so settle in favour of the tightest fit. Prefer the lowest total that still
     * covers the amount; failing that, the one with the most.
     */
    public static net.minecraft.world.item.Item bestSameItem(Player player,
            java.util.function.Predicate<ItemStack> match, int amount) {
        // Example with amount 5 and totals A=8, B=6, C=3: B is chosen. With amount 10 nothing
        // covers it, so A is chosen. An empty map gives null. Ties go to the earlier item because
        // both comparisons are strict.
        net.minecraft.world.item.Item best = null;
        int bestCount = -1;
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e
                : countByItem(player, match).entrySet()) {
            int n = e.getValue();
            if (n >= amount && (best == null || n < bestCount)) {
                best = e.getKey();
                bestCount = n;
            }
        }
        // bestCount is still -1 here, so any entry beats it. This pass only runs when no item
        // reached amount, and it rescans the inventory.
        if (best == null) {
            for (java.util.Map.Entry<net.minecraft.world.item.Item, Integer> e
                    : countByItem(player, match).entrySet()) {
                if (e.getValue() > bestCount) {
                    best = e.getKey();
                    bestCount = e.getValue();
                }
            }
        }
        return best;
    }

    /**
     * Removes up to {@code amount} of a specific item: vanilla stacks first, then container
     * stacks' capabilities, then Backpacked backpacks, then the extended inventory.
     * @return how many were actually removed
     */
    public static int take(Player player, ItemStack like, int amount) {
        // Order matters: all loose stacks are drained before any container contents.
        int remaining = amount;
        for (ItemStack s : baseStacks(player)) {
            if (remaining <= 0) {
                break;
            }
            if (ItemStack.m_41656_(s, like)) {
                int t = Math.min(remaining, s.m_41613_());
                // These are the inventory's own stack objects, so shrinking here removes the items
                // from the player.
                s.m_41774_(t);
                remaining -= t;
            }
        }
        // A second pass over the same stacks, this time for their handler contents. Keeping it
        // separate means every loose match is used before any container is touched.
        for (ItemStack s : baseStacks(player)) {
            if (remaining <= 0) {
                break;
            }
            remaining -= takeFromHandler(s, like, remaining);
        }
        for (net.minecraft.world.Container bp : backpackedContainers(player)) {
            if (remaining <= 0) {
                break;
            }
            remaining -= takeFromContainer(bp, like, remaining);
        }
        for (net.minecraftforge.items.IItemHandler h : extendedHandlers(player)) {
            if (remaining <= 0) {
                break;
            }
            for (int i = 0; i < h.getSlots() && remaining > 0; i++) {
                if (ItemStack.m_41656_(h.getStackInSlot(i), like)) {
                    // extractItem can hand back fewer than asked, so only what actually came out
                    // is subtracted.
                    remaining -= h.extractItem(i, remaining, false).m_41613_();
                }
            }
        }
        // Less than amount when the player didn't have enough. Items already removed stay removed.
        return amount - remaining;
    }

    /**
     * Removes up to {@code amount} of ANY item matching a predicate, across carried stacks, their
     * container capabilities, Backpacked backpacks, and the extended inventory.
     * @return how many were actually removed
     */
    public static int take(Player player, java.util.function.Predicate<ItemStack> match, int amount) {
        int remaining = amount;
        for (ItemStack s : baseStacks(player)) {
            if (remaining <= 0) {
                break;
            }
            if (!s.m_41619_() && match.test(s)) {
                int t = Math.min(remaining, s.m_41613_());
                s.m_41774_(t);
                remaining -= t;
            }
        }
        for (ItemStack s : baseStacks(player)) {
            if (remaining <= 0) {
                break;
            }
            net.minecraftforge.items.IItemHandler handler = s.getCapability(
                    net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (handler == null) {
                continue;
            }
            for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
                ItemStack in = handler.getStackInSlot(i);
                if (!in.m_41619_() && match.test(in)) {
                    // The request is capped at the slot's count, and the result is then reduced by
                    // what was really extracted.
                    ItemStack extracted = handler.extractItem(i, Math.min(remaining, in.m_41613_()), false);
                    remaining -= extracted.m_41613_();
                }
            }
        }
        for (net.minecraft.world.Container bp : backpackedContainers(player)) {
            if (remaining <= 0) {
                break;
            }
            for (int i = 0; i < bp.m_6643_() && remaining > 0; i++) {
                ItemStack in = bp.m_8020_(i);
                if (!in.m_41619_() && match.test(in)) {
                    int t = Math.min(remaining, in.m_41613_());
                    in.m_41774_(t);
                    bp.m_6596_();
                    remaining -= t;
                }
            }
        }
        for (net.minecraftforge.items.IItemHandler h : extendedHandlers(player)) {
            if (remaining <= 0) {
                break;
            }
            for (int i = 0; i < h.getSlots() && remaining > 0; i++) {
                ItemStack in = h.getStackInSlot(i);
                if (!in.m_41619_() && match.test(in)) {
                    remaining -= h.extractItem(i, Math.min(remaining, in.m_41613_()), false).m_41613_();
                }
            }
        }
        return amount - remaining;
    }

    // the player's carried inventory: main (with hotbar), armour, and offhand
    private static List<ItemStack> baseStacks(Player player) {
        // A new list on each call, holding references to the live inventory stacks. Removing from
        // the list changes nothing, but shrinking an element changes the inventory.
        List<ItemStack> list = new ArrayList<>();
        list.addAll(player.m_150109_().f_35974_);
        list.addAll(player.m_150109_().f_35975_);
        list.addAll(player.m_150109_().f_35976_);
        return list;
    }

    // item handler capability on a carried stack (a backpack held forge style, a bag, etc.)
    private static int countInHandler(ItemStack container, ItemStack like) {
        if (container.m_41619_()) {
            return 0;
        }
        net.minecraftforge.items.IItemHandler handler = container.getCapability(
                net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack s = handler.getStackInSlot(i);
            if (ItemStack.m_41656_(s, like)) {
                total += s.m_41613_();
            }
        }
        return total;
    }

    private static int takeFromHandler(ItemStack container, ItemStack like, int amount) {
        // amount <= 0 returns before the capability lookup.
        if (container.m_41619_() || amount <= 0) {
            return 0;
        }
        net.minecraftforge.items.IItemHandler handler = container.getCapability(
                net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler == null) {
            return 0;
        }
        int taken = 0;
        for (int i = 0; i < handler.getSlots() && taken < amount; i++) {
            ItemStack s = handler.getStackInSlot(i);
            if (ItemStack.m_41656_(s, like)) {
                ItemStack extracted = handler.extractItem(i, amount - taken, false);
                taken += extracted.m_41613_();
            }
        }
        return taken;
    }

    // plain counters and removers for a container instance (a Backpacked backpack is a Container)
    private static int countInContainer(net.minecraft.world.Container c, ItemStack like) {
        int total = 0;
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8020_(i);
            if (ItemStack.m_41656_(s, like)) {
                total += s.m_41613_();
            }
        }
        return total;
    }

    private static int takeFromContainer(net.minecraft.world.Container c, ItemStack like, int amount) {
        int taken = 0;
        for (int i = 0; i < c.m_6643_() && taken < amount; i++) {
            ItemStack s = c.m_8020_(i);
            if (ItemStack.m_41656_(s, like)) {
                int t = Math.min(amount - taken, s.m_41613_());
                s.m_41774_(t);
                taken += t;
            }
        }
        // The container is notified only when something was taken from it.
        if (taken > 0) {
            c.m_6596_();
        }
        return taken;
    }

    /**
     * Probe state shared by all players. It is set on first use and never reset, so a failed
     * lookup is not retried this session.
     */
    private static boolean liInit = false;
    private static boolean liWarned = false;
    private static java.lang.reflect.Method liGet;

    /**
     * Extended inventory item handler from Legendary Inventory, reflectively, so it's a no-op
     * whether or not that optional mod is installed. A failed lookup or read logs once.
     */
    private static List<net.minecraftforge.items.IItemHandler> extendedHandlers(Player player) {
        List<net.minecraftforge.items.IItemHandler> out = new ArrayList<>();
        if (!liInit) {
            // Set before probing so a failure is not retried.
            liInit = true;
            if (net.minecraftforge.fml.ModList.get().isLoaded("legendaryinventory")) {
                try {
                    Class<?> api = Class.forName("com.quadavik.legendaryinventory.api.LegendaryInventoryApi");
                    liGet = api.getMethod("getExtendedInventory", Player.class);
                } catch (Exception e) {
                    liGet = null;
                    com.quadavik.legendarynpc.LegendaryNPC.LOG.warn(
                            "Legendary Inventory is installed but its API was not found. "
                                    + "Items in the extended inventory will not count towards "
                                    + "has_item conditions.", e);
                }
            }
        }
        // Also null when the mod isn't loaded, and then the result is always an empty list.
        if (liGet == null) {
            return out;
        }
        try {
            Object inv = liGet.invoke(null, player);
            // A result that isn't an item handler is ignored without a warning.
            if (inv instanceof net.minecraftforge.items.IItemHandler h) {
                out.add(h);
            }
        } catch (Exception e) {
            // Only the first read failure is logged. Later ones quietly give an empty list.
            if (!liWarned) {
                liWarned = true;
                com.quadavik.legendarynpc.LegendaryNPC.LOG.warn(
                        "Could not read the Legendary Inventory extended inventory. Items there "
                                + "will not count towards has_item conditions.", e);
            }
        }
        return out;
    }

    private static boolean bpInit = false;
    private static boolean bpWarned = false;
    private static java.lang.reflect.Method bpCount;
    private static java.lang.reflect.Method bpGet;

    /**
     * Containers from Backpacked backpacks, looked up reflectively through the backpack methods
     * Backpacked adds to the player class. A failed lookup or read logs once.
     */
    private static List<net.minecraft.world.Container> backpackedContainers(Player player) {
        List<net.minecraft.world.Container> out = new ArrayList<>();
        if (!bpInit) {
            bpInit = true;
            if (net.minecraftforge.fml.ModList.get().isLoaded("backpacked")) {
                try {
                    // The methods are looked up on the runtime class of whichever player comes
                    // first, then reused for every later player.
                    Class<?> cls = player.getClass();
                    bpCount = cls.getMethod("backpacked$GetBackpackInventoryCount");
                    bpGet = cls.getMethod("backpacked$GetBackpackInventory", int.class);
                } catch (Exception e) {
                    bpCount = null;
                    bpGet = null;
                    com.quadavik.legendarynpc.LegendaryNPC.LOG.warn(
                            "Backpacked is installed but its inventory methods were not found. "
                                    + "Items inside backpacks will not count towards has_item "
                                    + "conditions.", e);
                }
            }
        }
        if (bpCount == null || bpGet == null) {
            return out;
        }
        try {
            // The count is read fresh on each call, so backpacks gained or lost since the last
            // call are seen.
            int n = (Integer) bpCount.invoke(player);
            for (int i = 0; i < n; i++) {
                Object inv = bpGet.invoke(player, i);
                if (inv instanceof net.minecraft.world.Container c) {
                    out.add(c);
                }
            }
        } catch (Exception e) {
            // Containers gathered before the failure are still returned.
            if (!bpWarned) {
                bpWarned = true;
                com.quadavik.legendarynpc.LegendaryNPC.LOG.warn(
                        "Could not read Backpacked inventories. Items inside backpacks "
                                + "will not count towards has_item conditions.", e);
            }
        }
        return out;
    }
}

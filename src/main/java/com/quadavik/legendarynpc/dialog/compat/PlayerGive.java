package com.quadavik.legendarynpc.dialog.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Hands an item to a player, also reaching Legendary Inventory's extended inventory when the
 * player carries it, before dropping anything that still doesn't fit. Reflective on Legendary
 * Inventory's API: no compile-time dependency, and a complete no-op when that mod isn't
 * present, in which case this is exactly mainInventory.m_36054_ with drop-on-full.
 */
public final class PlayerGive {

    private static final String LI_ID = "legendaryinventory";
    /**
     * Boxed so that null means "not checked yet". Once set, it is cached for the session.
     */
    private static Boolean liLoaded;
    private static Method liGetExtended;
    private static boolean liProbed;

    private PlayerGive() {}

    /**
     * Inserts the whole stack the way vanilla does: main inventory first, then the extended
     * inventory when the player has one, and whatever still doesn't fit drops at the player's
     * feet. Takes a COPY of the stack; the original is never mutated.
     */
    public static void give(Player player, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // Works on a copy. Inserting shrinks the copy in place, so after a partial insert it holds
        // only the leftover.
        ItemStack give = stack.m_41777_();
        // true means the whole stack went in.
        if (player.m_150109_().m_36054_(give)) {
            return;
        }
        if (!give.m_41619_()) {
            // leftovers from the main inventory: the extended pouch, if the player has one
            give = insertExtended(player, give);
        }
        if (!give.m_41619_()) {
            player.m_36176_(give, false); // drop the rest at the player
        }
    }

    /**
     * How many of a stack the player can still accept: free slots plus room topping up partial
     * matches in the main inventory (with hotbar), and, when present, what the extended pouch
     * would take in a simulated insert. Returns early once the main inventory alone has room
     * for the whole stack.
     */
    public static int spaceFor(Player player, ItemStack stack) {
        // Only the main list is counted; armour and offhand slots are not. An empty slot adds a
        // full stack's worth, and topping up a partial stack adds its missing room. The early
        // return makes the result "at least enough" rather than total free room. Example: asking
        // for 10 when the first slot is empty returns that slot's full stack size at once.
        int space = 0;
        for (ItemStack inv : player.m_150109_().f_35974_) {
            if (inv.m_41619_()) {
                space += stack.m_41741_();
            } else if (ItemStack.m_150942_(inv, stack)) {
                space += Math.max(0, inv.m_41741_() - inv.m_41613_());
            }
            if (space >= stack.m_41613_()) {
                return space;
            }
        }
        net.minecraftforge.items.IItemHandler ext = extended(player);
        if (ext != null) {
            net.minecraft.world.item.ItemStack rest =
                    net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(ext, stack.m_41777_(), true);
            // Added on top of the main-inventory room counted above.
            space += stack.m_41613_() - rest.m_41613_();
        }
        return space;
    }

    /** True when the player has the Legendary Inventory extended pouch available. */
    public static boolean hasExtendedInventory(Player player) {
        return extended(player) != null;
    }

    private static net.minecraft.world.item.ItemStack insertExtended(Player player,
            net.minecraft.world.item.ItemStack stack) {
        net.minecraftforge.items.IItemHandler ext = extended(player);
        if (ext == null) {
            return stack; // no extended inventory on this player: everything stays a leftover
        }
        return net.minecraftforge.items.ItemHandlerHelper.insertItemStacked(ext, stack, false);
    }

    private static net.minecraftforge.items.IItemHandler extended(Player player) {
        if (liLoaded == null) {
            liLoaded = net.minecraftforge.fml.ModList.get().isLoaded(LI_ID);
        }
        if (!liLoaded) {
            return null;
        }
        // Set before probing so a failed probe is not retried. Failures here are silent, unlike in
        // BackpackScanner.
        if (!liProbed) { // probe the API once, the way BackpackScanner does
            liProbed = true;
            try {
                Class<?> api = Class.forName(
                        "com.quadavik.legendaryinventory.api.LegendaryInventoryApi");
                liGetExtended = api.getMethod("getExtendedInventory", Player.class);
            } catch (Throwable ignored) {
                liGetExtended = null;
            }
        }
        if (liGetExtended == null) {
            return null;
        }
        try {
            Object result = liGetExtended.invoke(null, player);
            // Any failure, or a result that isn't a handler, reads as "no extended inventory".
            return result instanceof net.minecraftforge.items.IItemHandler h ? h : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}

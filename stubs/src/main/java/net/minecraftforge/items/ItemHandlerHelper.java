// Stand-in for the game's ItemHandlerHelper.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    /** Fills slots already holding items first, then empty slots; returns what did not fit. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < inventory.getSlots() && !stack.m_41619_(); i++) {
                boolean empty = inventory.getStackInSlot(i).m_41619_();
                // Every filled slot is tried, not only matching ones as in Forge.
                if (empty == (pass == 0)) continue;
                stack = inventory.insertItem(i, stack, simulate);
            }
        }
        return stack;
    }
}

// Stand-in for the game's Inventory.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 slots (0-8 the hotbar), 4 armour slots (feet to head) and the off hand. */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = Arrays.asList(filled(36));
    public final List<ItemStack> f_35975_ = Arrays.asList(filled(4));
    public final List<ItemStack> f_35976_ = Arrays.asList(filled(1));
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    private static ItemStack[] filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return a;
    }

    /** Plain helper: the stack in the selected hotbar slot. */
    public ItemStack getSelected() { return this.f_35974_.get(this.selected); }

    /** Adds the stack (shrinking it): first onto matching stacks, then into empty slots; true when all of it went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        // Merges only into the 36 main slots in order here; the game's inventory first tries the
        // selected slot and the off hand, and puts a damaged item whole into a free slot.
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < this.f_35974_.size() && !stack.m_41619_(); i++) {
                ItemStack here = this.f_35974_.get(i);
                if (pass == 0 && !here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                    if (move > 0) {
                        here.m_41769_(move);
                        stack.m_41774_(move);
                    }
                } else if (pass == 1 && here.m_41619_()) {
                    int move = Math.min(stack.m_41613_(), stack.m_41741_());
                    ItemStack put = stack.m_41777_();
                    put.m_41764_(move);
                    this.f_35974_.set(i, put);
                    stack.m_41774_(move);
                }
            }
        }
        return stack.m_41619_();
    }

    @Override
    public int m_6643_() { return this.f_35974_.size() + this.f_35975_.size() + this.f_35976_.size(); }

    @Override
    public ItemStack m_8020_(int slot) {
        List<ItemStack> list = this.listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(this.indexIn(slot));
    }

    /** Plain helper: puts a stack into a container slot (items, then armour, then off hand). */
    public void setItem(int slot, ItemStack stack) {
        List<ItemStack> list = this.listFor(slot);
        if (list != null) list.set(this.indexIn(slot), stack == null ? ItemStack.f_41583_ : stack);
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 0) return null;
        if (slot < 36) return this.f_35974_;
        if (slot < 40) return this.f_35975_;
        return slot == 40 ? this.f_35976_ : null;
    }

    private int indexIn(int slot) { return slot < 36 ? slot : slot < 40 ? slot - 36 : 0; }

    @Override
    public void m_6596_() { }
}

// Stand-in for the game's Item.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    private final int maxStackSize;

    public Item(Properties props) {
        this.maxStackSize = props.maxStackSize;
    }

    public int m_41459_() { return maxStackSize; }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** Right-click on a block with this item. */
    public InteractionResult m_6225_(UseOnContext ctx) { return InteractionResult.PASS; }

    /** Right-click on a living entity with this item (after the entity's own interaction passed). */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /**
     * Properties keep only the stack size; the game's also hold durability, rarity, food and more.
     */
    public static class Properties {
        int maxStackSize = 64;

        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }
    }
}

package com.quadavik.legendarynpc.dialog;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves a DSL item token into a stack predicate. The token is either a
 * registry id ({@code minecraft:iron_ingot}) or, with a leading {@code #}, an item
 * tag ({@code #minecraft:coals}). Returns {@code null} for an unresolvable id so
 * callers can report it.
 */
public final class ItemMatcher {

    private ItemMatcher() {}

    public static Predicate<ItemStack> forId(String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            // A tag token returns a predicate without checking that the tag exists; only plain
            // item ids can yield null after parsing.
            if (id.startsWith("#")) {
                TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_,
                        new ResourceLocation(id.substring(1)));
                return stack -> stack.m_204117_(tag);
            }
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (item == null) return null;
            return stack -> stack.m_150930_(item);
        } catch (Exception e) {
            return null; // bad resource id
        }
    }
}

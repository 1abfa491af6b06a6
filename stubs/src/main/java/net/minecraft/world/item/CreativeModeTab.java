// Stand-in for the game's CreativeModeTab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Type type;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    CreativeModeTab(Component displayName, Type type, Supplier<ItemStack> icon, DisplayItemsGenerator items) {
        this.displayName = displayName;
        this.type = type;
        this.iconGenerator = icon;
        this.displayItemsGenerator = items;
    }

    public static Builder builder() { return new Builder(); }

    public Type m_257962_() { return type; }

    /** The tab's items, as its generator lists them now. */
    public Collection<ItemStack> m_260957_() {
        // The generator reruns on every call with empty parameters. The game fills the tab's items
        // once, when its contents are built, and returns that stored collection.
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.m_257865_(new ItemDisplayParameters(), item -> items.add(new ItemStack(item)));
        return items;
    }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public static final class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface Output {
        void m_246326_(Item item);
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output output);
    }

    public static class Builder {
        private Component displayName = Component.m_237113_("");
        private Type type = Type.CATEGORY;
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator items = (params, output) -> { };

        public Builder m_257941_(Component name) { this.displayName = name; return this; }

        public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; }

        public Builder m_257501_(DisplayItemsGenerator items) { this.items = items; return this; }

        public CreativeModeTab m_257652_() { return new CreativeModeTab(displayName, type, icon, items); }
    }
}

// Stand-in for the game's CreativeModeTabs.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Every tab built; a first vanilla tab lists the vanilla items. */
public final class CreativeModeTabs {
    private static final List<CreativeModeTab> TABS = new ArrayList<>();

    static {
        CreativeModeTab.builder().m_257941_(Component.m_237113_("Vanilla")).m_257501_((params, output) -> {
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                if (item != Items.f_41852_ && id != null && id.m_135827_().equals("minecraft")) output.m_246326_(item);
            }
        }).m_257652_();
    }

    private CreativeModeTabs() {}

    static void add(CreativeModeTab tab) { TABS.add(tab); }

    public static List<CreativeModeTab> m_257478_() { return List.copyOf(TABS); }
}

// Stand-in for the game's CreativeModeTabs.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The tabs: one vanilla tab listing the vanilla items, then the registered tabs. */
public final class CreativeModeTabs {
    private static final CreativeModeTab VANILLA = CreativeModeTab.builder()
        .m_257941_(Component.m_237113_("Vanilla"))
        .m_257501_((params, output) -> {
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
                if (item != Items.f_41852_ && id != null && id.m_135827_().equals("minecraft")) output.m_246326_(item);
            }
        }).m_257652_();

    private CreativeModeTabs() {}

    /**
     * The game sorts its many built-in and registered tabs. Here the one combined tab leads, then
     * registered tabs follow in registry order.
     */
    public static List<CreativeModeTab> m_257478_() {
        List<CreativeModeTab> tabs = new ArrayList<>();
        tabs.add(VANILLA);
        for (CreativeModeTab tab : ForgeRegistries.byKey(Registries.f_279569_).getValues()) {
            if (!tabs.contains(tab)) tabs.add(tab);
        }
        return tabs;
    }
}

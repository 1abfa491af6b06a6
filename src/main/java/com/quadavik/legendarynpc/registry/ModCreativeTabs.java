/*
 * Builds a single creative tab, main, whose icon and contents are taken from the items declared in
 * ModItems and ModBlocks.
 */
package com.quadavik.legendarynpc.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    private ModCreativeTabs() {}

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "legendarynpc");

    /**
     * The icon and the contents are both lambdas, so the RegistryObject lookups inside them run
     * later, after items are registered, and not when MAIN is declared; items appear in the order
     * they are passed to output.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () -> CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.legendarynpc")).m_257737_(() -> new ItemStack(ModItems.NPC_CREATOR_TOOL.get())).m_257501_((params, output) -> {
        output.m_246326_(ModItems.NPC_CREATOR_TOOL.get());
        output.m_246326_(ModItems.NPC_MOVING_TOOL.get());
        output.m_246326_(ModBlocks.WIP_SIGN_ITEM.get());
    }).m_257652_());
}

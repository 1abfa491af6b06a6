/*
 * Declares the mod's item registry and its two tool items; ModBlocks adds the WIP sign item to the
 * same ITEMS register, and ModCreativeTabs lists all three.
 */
package com.quadavik.legendarynpc.registry;

import com.quadavik.legendarynpc.item.NpcCreatorItem;
import com.quadavik.legendarynpc.item.NpcMovingToolItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    private ModItems() {}

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "legendarynpc");

    /**
     * Constructor references serve as suppliers, so each item class needs a no-argument
     * constructor.
     */
    public static final RegistryObject<Item> NPC_CREATOR_TOOL = ITEMS.register("npc_creator_tool", NpcCreatorItem::new);

    public static final RegistryObject<Item> NPC_MOVING_TOOL = ITEMS.register("npc_moving_tool", NpcMovingToolItem::new);
}

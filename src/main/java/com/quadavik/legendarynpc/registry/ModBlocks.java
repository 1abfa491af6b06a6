/*
 * Registers the WIP sign block in the mod's block registry and its matching block item, which goes
 * into the shared ModItems.ITEMS register rather than a register of its own.
 */
package com.quadavik.legendarynpc.registry;

import com.quadavik.legendarynpc.block.WipSignBlock;
import com.quadavik.legendarynpc.item.WipSignItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    private ModBlocks() {}

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "legendarynpc");

    public static final RegistryObject<Block> WIP_SIGN = BLOCKS.register("wip_sign", () -> new WipSignBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283832_).m_60913_(-1.0F, 3600000.0F).m_222994_().m_60955_().m_60918_(SoundType.f_56736_)));

    /**
     * Uses the same id, wip_sign, as the block but in the item registry; it joins ITEMS only when
     * ModBlocks is class-loaded, which must happen before item registration fires.
     */
    public static final RegistryObject<Item> WIP_SIGN_ITEM = com.quadavik.legendarynpc.registry.ModItems.ITEMS.register("wip_sign", () -> new WipSignItem(WIP_SIGN.get(), new Item.Properties()));
}

/*
 * Holds the mod's block-entity type registry, whose single entry pairs WipSignBlockEntity with the
 * WIP sign block from ModBlocks.
 */
package com.quadavik.legendarynpc.registry;

import com.quadavik.legendarynpc.block.WipSignBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "legendarynpc");

    /**
     * The supplier runs only during block-entity registration, once blocks already exist, so
     * ModBlocks.WIP_SIGN.get() can resolve there instead of throwing.
     */
    public static final RegistryObject<BlockEntityType<WipSignBlockEntity>> WIP_SIGN = BLOCK_ENTITIES.register("wip_sign", () -> BlockEntityType.Builder.<WipSignBlockEntity>m_155273_(WipSignBlockEntity::new, ModBlocks.WIP_SIGN.get()).m_58966_(null));
}

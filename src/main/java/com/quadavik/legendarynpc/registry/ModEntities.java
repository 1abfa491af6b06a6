/*
 * Registers the two mod entity types, the NPC and the quest item, both in MobCategory.MISC and
 * each created through its class's constructor reference.
 */
package com.quadavik.legendarynpc.registry;

import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.entity.QuestItemEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    private ModEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "legendarynpc");

    public static final RegistryObject<EntityType<NpcEntity>> NPC = ENTITIES.register("npc", () -> EntityType.Builder.<NpcEntity>m_20704_(NpcEntity::new, MobCategory.MISC).m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_("npc"));

    /**
     * Uses the same builder chain as NPC with different numbers and one extra m_20717_ step; the
     * string passed at the end matches the registry id, as it does for NPC.
     */
    public static final RegistryObject<EntityType<QuestItemEntity>> QUEST_ITEM = ENTITIES.register("quest_item", () -> EntityType.Builder.<QuestItemEntity>m_20704_(QuestItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20702_(6).m_20717_(20).m_20712_("quest_item"));
}

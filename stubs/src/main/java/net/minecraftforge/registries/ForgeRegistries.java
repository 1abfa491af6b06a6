// Stand-in for the game's ForgeRegistries.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    private static final Map<String, ForgeRegistry<?>> BY_NAME = new LinkedHashMap<>();

    /**
     * Only five registries have fields here, where Forge declares many more; any other key makes a
     * new empty registry in byKey.
     */
    public static final IForgeRegistry<Block> BLOCKS = make("minecraft:block");
    public static final IForgeRegistry<Item> ITEMS = make("minecraft:item");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("minecraft:block_entity_type");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("minecraft:entity_type");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("minecraft:sound_event");

    private static <T> ForgeRegistry<T> make(String name) {
        ForgeRegistry<T> r = new ForgeRegistry<>(name);
        BY_NAME.put(name, r);
        return r;
    }

    /** The registry for a registry key (made on first use for registries without a field here). */
    @SuppressWarnings("unchecked")
    public static <T> IForgeRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        String name = key.m_135782_().toString();
        ForgeRegistry<?> r = BY_NAME.get(name);
        return r != null ? (IForgeRegistry<T>) r : make(name);
    }

    /** All registries in the order they were made. */
    public static Iterable<ForgeRegistry<?>> all() {
        return BY_NAME.values();
    }
}

// Stand-in for the game's IForgeRegistry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only a few of Forge's methods; getEntries and getDefaultKey, among others, are not
 * declared.
 */
public interface IForgeRegistry<T> extends Iterable<T> {
    /** Adds or replaces the entry under this name. */
    void register(ResourceLocation key, T value);

    T getValue(ResourceLocation key);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation key);

    Collection<T> getValues();

    Set<ResourceLocation> getKeys();

    Optional<Holder<T>> getHolder(ResourceLocation key);
}

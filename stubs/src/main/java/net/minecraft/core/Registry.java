// Stand-in for the game's Registry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values by location, plus tags (lists of values by tag location). */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();
    private final Map<ResourceLocation, List<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Nothing here ever fills values or tags, so both lookups always return empty; the game's
     * registries return their registered entries.
     */
    public Optional<Holder<T>> m_203636_(ResourceKey<T> key) {
        T value = values.get(key.m_135782_());
        return value == null ? Optional.empty() : Optional.of(Holder.m_205709_(value));
    }

    public Optional<HolderSet<T>> m_203431_(TagKey<T> tag) {
        List<T> members = tags.get(tag.location());
        if (members == null) return Optional.empty();
        List<Holder<T>> holders = new ArrayList<>();
        for (T v : members) holders.add(Holder.m_205709_(v));
        return Optional.of(HolderSet.of(holders));
    }
}

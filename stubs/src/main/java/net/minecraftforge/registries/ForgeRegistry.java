// Stand-in for the game's ForgeRegistry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<T> implements IForgeRegistry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public ForgeRegistry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void register(ResourceLocation key, T value) {
        // A name registered twice silently replaces the old entry here, unlike Forge, which throws
        // unless the registry allows overrides.
        T old = byKey.put(key, value);
        if (old != null) keys.remove(old);
        keys.put(value, key);
    }

    @Override
    public T getValue(ResourceLocation key) {
        return key == null ? null : byKey.get(key);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return value == null ? null : keys.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public Collection<T> getValues() {
        return Collections.unmodifiableCollection(byKey.values());
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byKey.keySet());
    }

    @Override
    public Optional<Holder<T>> getHolder(ResourceLocation key) {
        T value = getValue(key);
        return value == null ? Optional.empty() : Optional.of(Holder.m_205709_(value));
    }

    @Override
    public Iterator<T> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}

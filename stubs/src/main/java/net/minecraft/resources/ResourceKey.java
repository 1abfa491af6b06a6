// Stand-in for the game's ResourceKey.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** A location inside a named registry. */
public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // A new key per call with field equality; the game interns keys so equal ones are one
        // instance.
        return new ResourceKey<>(registry.location, location);
    }

    /** The key naming a registry itself. */
    public static <T> ResourceKey<Registry<T>> registryKey(ResourceLocation name) {
        return new ResourceKey<>(ROOT, name);
    }

    public ResourceLocation m_135782_() { return location; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.location.equals(location);
    }

    @Override public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}

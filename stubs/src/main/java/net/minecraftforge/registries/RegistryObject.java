// Stand-in for the game's RegistryObject.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    /** An object that holds its value from the start (for Forge's own entries). */
    public static <T> RegistryObject<T> of(ResourceLocation name, T value) {
        RegistryObject<T> ro = new RegistryObject<>(name);
        ro.value = value;
        return ro;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    /**
     * Only DeferredRegister fills the value here, unlike Forge's objects, which also look it up in
     * their registry.
     */
    void set(T value) {
        this.value = value;
    }
}

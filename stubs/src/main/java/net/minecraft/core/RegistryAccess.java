// Stand-in for the game's RegistryAccess.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

/** The level's data registries; each starts empty. */
public class RegistryAccess {
    /** One shared access for the one level. */
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // An absent registry is created empty here; the game throws instead.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>((ResourceKey) k));
    }
}

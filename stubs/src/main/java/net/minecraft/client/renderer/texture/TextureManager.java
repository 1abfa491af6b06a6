// Stand-in for the game's TextureManager.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Remembers textures by name; nothing is uploaded. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> dynamicCounts = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under this name, or null. */
    public AbstractTexture getTexture(ResourceLocation location) {
        // Gives null for an unknown name, while the game loads and registers a new texture from
        // resources.
        return textures.get(location);
    }

    /** Registers a dynamic texture under a fresh name built from the prefix. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = dynamicCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        register(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) texture.close();
    }
}

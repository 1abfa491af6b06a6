// Stand-in for the game's ModelManager.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.resources.ResourceLocation;

/** No models are baked: every lookup answers the missing model. */
public class ModelManager {
    public static final BakedModel MISSING = () -> ItemTransforms.NONE;

    /**
     * Ignores the location, unlike the game's lookup.
     */
    public BakedModel getModel(ResourceLocation location) {
        return MISSING;
    }
}

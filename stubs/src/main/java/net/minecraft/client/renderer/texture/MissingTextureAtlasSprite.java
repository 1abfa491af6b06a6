// Stand-in for the game's MissingTextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = new ResourceLocation("minecraft", "missingno");

    public static ResourceLocation m_118071_() {
        return LOCATION;
    }
}

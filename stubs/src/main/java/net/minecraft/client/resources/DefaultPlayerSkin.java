// Stand-in for the game's DefaultPlayerSkin.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation DEFAULT = new ResourceLocation("minecraft", "textures/entity/player/default.png");

    public static ResourceLocation m_118626_() {
        return DEFAULT;
    }
}

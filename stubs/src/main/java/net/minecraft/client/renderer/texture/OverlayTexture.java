// Stand-in for the game's OverlayTexture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates meaning "no overlay". */
    public static final int f_118083_ = 0;
}

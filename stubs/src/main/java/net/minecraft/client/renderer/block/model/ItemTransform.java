// Stand-in for the game's ItemTransform.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform NONE = new ItemTransform(new Vector3f(1.0F, 1.0F, 1.0F));

    public final Vector3f f_111757_;

    /**
     * Holds only the scale; the game's transform also has rotation and translation.
     */
    public ItemTransform(Vector3f scale) {
        this.f_111757_ = scale;
    }
}

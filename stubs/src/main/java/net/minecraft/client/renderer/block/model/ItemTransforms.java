// Stand-in for the game's ItemTransforms.
package net.minecraft.client.renderer.block.model;

import net.minecraft.world.item.ItemDisplayContext;

/** Every display context uses the identity transform. */
public class ItemTransforms {
    public static final ItemTransforms NONE = new ItemTransforms();

    public ItemTransform m_269404_(ItemDisplayContext context) {
        return ItemTransform.NONE;
    }
}

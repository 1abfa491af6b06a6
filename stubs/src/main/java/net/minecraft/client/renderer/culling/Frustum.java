// Stand-in for the game's Frustum.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Sees everything. */
public class Frustum {
    public boolean m_113029_(AABB box) {
        return true;
    }
}

// Stand-in for the game's LevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    /** Outlines a box: nothing is drawn. */
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box,
                                 float r, float g, float b, float a) {
    }
}

// Stand-in for the game's EntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.getEntityRenderDispatcher();
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Skips the camera-distance check and the no-culling flag that the game tests before the
        // frustum; a null frustum counts as visible here.
        return frustum == null || frustum.m_113029_(entity.m_20191_());
    }

    /** Draws nothing itself; asks for the name tag when one should show. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int packedLight) {
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), pose, buffer, packedLight);
        }
    }

    public abstract ResourceLocation m_5478_(T entity);

    protected boolean m_6512_(T entity) {
        return !entity.m_20145_();
    }

    /**
     * Draws no name tag, while the game's renderer draws the name text above the entity.
     */
    protected void m_7649_(T entity, Component displayName, PoseStack pose, MultiBufferSource buffer,
                           int packedLight) {
    }

    public Font m_114481_() {
        return Minecraft.m_91087_().f_91062_;
    }
}

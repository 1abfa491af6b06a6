// Stand-in for the game's LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/** Poses the model from the entity each frame and hands it the entity's buffer; nothing is drawn. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int packedLight) {
        pose.m_85836_();
        float age = entity.f_19797_ + partialTick;
        float headYaw = entity.f_20885_ - entity.f_20883_;
        // Limb swing and its amount are passed as zero, and no body rotation, scaling or listed
        // layers are applied, unlike the game's render.
        f_115290_.m_6973_(entity, 0.0F, 0.0F, age, headYaw, entity.m_146909_());
        if (!entity.m_20145_()) {
            f_115290_.m_7695_(pose, buffer.m_6299_(RenderType.m_110458_(m_5478_(entity))), packedLight,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }
}

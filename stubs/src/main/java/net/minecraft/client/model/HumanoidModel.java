// Stand-in for the game's HumanoidModel.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Head, hat, body, arms and legs; the animation turns the head and swings the limbs. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.getChild("head");
        this.f_102809_ = root.getChild("hat");
        this.f_102810_ = root.getChild("body");
        this.f_102811_ = root.getChild("right_arm");
        this.f_102812_ = root.getChild("left_arm");
        this.f_102813_ = root.getChild("right_leg");
        this.f_102814_ = root.getChild("left_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Head angles are converted from degrees the same way the game does, but the entity and
        // ageInTicks are ignored here, so there is no idle arm bobbing or pose handling.
        f_102808_.f_104204_ = (float) Math.toRadians(netHeadYaw);
        f_102808_.f_104203_ = (float) Math.toRadians(headPitch);
        // Limbs swing by plain cos(limbSwing) times limbSwingAmount, without the game's frequency
        // and amplitude factors.
        float swing = (float) Math.cos(limbSwing) * limbSwingAmount;
        f_102811_.f_104203_ = swing;
        f_102812_.f_104203_ = -swing;
        f_102813_.f_104203_ = -swing;
        f_102814_.f_104203_ = swing;
        f_102809_.m_104315_(f_102808_);
    }

    /**
     * Empty body, so nothing is drawn; the game renders each visible part into the buffer.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
    }
}

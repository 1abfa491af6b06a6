// Stand-in for the game's PlayerModel.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid plus the outer layers (jacket, sleeves, trousers) that follow their parts. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;
    /**
     * Stored but never read here; the game uses it when placing held items on slim arms.
     */
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.f_103374_ = root.getChild("left_sleeve");
        this.f_103375_ = root.getChild("right_sleeve");
        this.f_103376_ = root.getChild("left_pants");
        this.f_103377_ = root.getChild("right_pants");
        this.f_103378_ = root.getChild("jacket");
    }

    /** Part layout of a player, in model units (16 to a block). */
    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        float armY = slim ? 2.5F : 2.0F;
        // The deformation argument is ignored and no cubes are built. The game's ear and cloak
        // parts are left out, so only rest offsets are recorded.
        return new MeshDefinition()
                .addPart("head", 0.0F, 0.0F, 0.0F).addPart("hat", 0.0F, 0.0F, 0.0F)
                .addPart("body", 0.0F, 0.0F, 0.0F).addPart("jacket", 0.0F, 0.0F, 0.0F)
                .addPart("right_arm", -5.0F, armY, 0.0F).addPart("right_sleeve", -5.0F, armY, 0.0F)
                .addPart("left_arm", 5.0F, armY, 0.0F).addPart("left_sleeve", 5.0F, armY, 0.0F)
                .addPart("right_leg", -1.9F, 12.0F, 0.0F).addPart("right_pants", -1.9F, 12.0F, 0.0F)
                .addPart("left_leg", 1.9F, 12.0F, 0.0F).addPart("left_pants", 1.9F, 12.0F, 0.0F);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103378_.m_104315_(f_102810_);
    }
}

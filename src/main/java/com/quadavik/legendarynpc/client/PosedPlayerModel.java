package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * A {@link PlayerModel} whose body parts an NPC's active pose can override —
 * in degrees, either absolutely or additively to the animation — with an optional
 * block-unit offset. NPCs without a matching pose render like a plain player model.
 */
public class PosedPlayerModel extends PlayerModel<NpcEntity> {

    /** Order matches {@link #partAt(int)}. */
    private static final String[] POSE_PARTS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    /** One block in model units. */
    private static final double UNITS_PER_BLOCK = 16.0;

    /**
     * Rest offsets captured at construction. Each frame's setup puts the parts back to these before
     * the animation runs, which undoes an offset set in an earlier frame.
     */
    private final float[] baseX = new float[POSE_PARTS.length];
    private final float[] baseY = new float[POSE_PARTS.length];
    private final float[] baseZ = new float[POSE_PARTS.length];

    /**
     * Rotations left by the latest animation setup. They are the base that additive poses add to.
     */
    private final float[] animXRot = new float[POSE_PARTS.length];
    private final float[] animYRot = new float[POSE_PARTS.length];
    private final float[] animZRot = new float[POSE_PARTS.length];

    /**
     * Offsets left by the latest animation setup (crouching and arm swings move parts). Pose
     * offsets add to these, and parts without a pose entry keep them.
     */
    private final float[] animX = new float[POSE_PARTS.length];
    private final float[] animY = new float[POSE_PARTS.length];
    private final float[] animZ = new float[POSE_PARTS.length];

    /**
     * Pose for the current frame, or null when the NPC has no pose or an empty one.
     */
    private Map<String, NpcDefinition.PosePart> pendingPose;

    public PosedPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
        // Index i must match POSE_PARTS[i] and partAt(i) in every array.
        for (int i = 0; i < POSE_PARTS.length; i++) {
            ModelPart part = partAt(i);
            if (part != null) {
                baseX[i] = part.f_104200_;
                baseY[i] = part.f_104201_;
                baseZ[i] = part.f_104202_;
            }
        }
    }

    @Override
    public void m_6973_(NpcEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        for (int i = 0; i < POSE_PARTS.length; i++) {
            ModelPart part = partAt(i);
            if (part != null) {
                part.f_104200_ = baseX[i];
                part.f_104201_ = baseY[i];
                part.f_104202_ = baseZ[i];
            }
        }
        // The animation runs first, so the captured rotations and offsets include it.
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Capture what the animation produced, so pose rotations stack on top of it.
        for (int i = 0; i < POSE_PARTS.length; i++) {
            ModelPart part = partAt(i);
            if (part != null) {
                animXRot[i] = part.f_104203_;
                animYRot[i] = part.f_104204_;
                animZRot[i] = part.f_104205_;
                animX[i] = part.f_104200_;
                animY[i] = part.f_104201_;
                animZ[i] = part.f_104202_;
            }
        }
        Map<String, NpcDefinition.PosePart> pose = NpcPoses.resolve(entity);
        // An empty pose counts as no pose, and every part keeps the animation's offsets.
        pendingPose = (pose == null || pose.isEmpty()) ? null : pose;
        applyPose();
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        // Re-apply the pose before drawing, in case the parts were changed after setup.
        applyPose();
        super.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    private ModelPart partAt(int index) {
        switch (index) {
            case 0: return f_102808_;
            case 1: return f_102810_;
            case 2: return f_102811_;
            case 3: return f_102812_;
            case 4: return f_102813_;
            case 5: return f_102814_;
            default: return null;
        }
    }

    private void applyPose() {
        Map<String, NpcDefinition.PosePart> pose = pendingPose;
        for (int i = 0; i < POSE_PARTS.length; i++) {
            ModelPart part = partAt(i);
            if (part == null) {
                continue;
            }
            NpcDefinition.PosePart overlay = pose == null ? null : pose.get(POSE_PARTS[i]);
            // Parts without an entry keep the animation's rotation and offsets.
            if (overlay == null) {
                part.f_104200_ = animX[i];
                part.f_104201_ = animY[i];
                part.f_104202_ = animZ[i];
                continue;
            }
            if (overlay.additive) {
                // Additive angles are degrees added to the animated angle; 30 on x adds about
                // 0.524 radians.
                part.f_104203_ = animXRot[i] + (float) Math.toRadians(overlay.x);
                part.f_104204_ = animYRot[i] + (float) Math.toRadians(overlay.y);
                part.f_104205_ = animZRot[i] + (float) Math.toRadians(overlay.z);
            } else if (overlay.x != 0 || overlay.y != 0 || overlay.z != 0) {
                // Absolute mode overrides the animation for the part; an all-zero
                // rotation leaves the animation's rotation in place.
                part.f_104203_ = (float) Math.toRadians(overlay.x);
                part.f_104204_ = (float) Math.toRadians(overlay.y);
                part.f_104205_ = (float) Math.toRadians(overlay.z);
            }
            // Offsets are given in blocks, apply in both modes and add to the animation's offsets;
            // 0.5 becomes 8 model units.
            part.f_104200_ = animX[i] + (float) (overlay.offsetX * UNITS_PER_BLOCK);
            part.f_104201_ = animY[i] + (float) (overlay.offsetY * UNITS_PER_BLOCK);
            part.f_104202_ = animZ[i] + (float) (overlay.offsetZ * UNITS_PER_BLOCK);
        }
        // Overlay layers copy their parent part's transform.
        f_102809_.m_104315_(f_102808_);
        f_103378_.m_104315_(f_102810_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
    }
}

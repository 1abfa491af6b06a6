/*
 * Keeps one selected NPC id with its roam anchor and radius, set through setSelected, and draws
 * them in the world from two Forge event handlers. The tick handler clears all selection state,
 * including the route overlay, while f_91073_ or f_91074_ is null; otherwise it refreshes the
 * overlay's hover. The render handler shifts the pose by the negated camera position, outlines the
 * NPC and, for a positive radius, the anchor block and a circle. It then passes the same pose,
 * buffers and pulse to NpcRouteOverlay.render before popping the pose.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-only: outlines the selected NPC, its roam anchor and roam radius, and
 * draws the route overlay for it. Nothing is drawn while no NPC is selected or
 * the selected entity is not a loaded NPC.
 */
@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class NpcSelectionHighlight {

    /**
     * -1 means nothing is selected, and onRenderLevel stops on it.
     */
    private static int selectedId = -1;
    private static int anchorX;
    private static int anchorY;
    private static int anchorZ;
    /**
     * A radius of 0 or less hides the anchor box and circle; clear sets it to 0 but leaves the
     * anchor coordinates.
     */
    private static int roamRadius;

    private NpcSelectionHighlight() {
    }

    public static void setSelected(int entityId, int anchorX, int anchorY, int anchorZ, int roamRadius) {
        selectedId = entityId;
        NpcSelectionHighlight.anchorX = anchorX;
        NpcSelectionHighlight.anchorY = anchorY;
        NpcSelectionHighlight.anchorZ = anchorZ;
        NpcSelectionHighlight.roamRadius = roamRadius;
    }

    public static void clear() {
        selectedId = -1;
        roamRadius = 0;
        // Also resets the route overlay so its snapshot does not outlive the selection.
        NpcRouteOverlay.clear();
    }

    public static int getSelected() {
        return selectedId;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            clear();
            return;
        }
        NpcRouteOverlay.updateHover();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing at a single stage keeps the outlines from being emitted more than once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        if (selectedId == -1) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // The id is looked up every frame; if it no longer resolves to an NpcEntity, nothing draws
        // but the selection is kept.
        Entity entity = mc.f_91073_.m_6815_(selectedId);
        if (!(entity instanceof NpcEntity)) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        AABB box = entity.m_20191_().m_82400_(0.04);

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // After this translation, later geometry can be given in world coordinates; the matching
        // pop must come after the route overlay has drawn with this pose.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        VertexConsumer lines = buffers.m_6299_(NpcRenderTypes.SELECTION_LINES);
        // One pulse value per frame is shared by the NPC outline and the overlay's selected point.
        float pulse = pulse();
        LevelRenderer.m_109646_(pose, lines, box, 0.91F, 0.64F, 0.24F, pulse);
        if (roamRadius > 0) {
            AABB anchorBox = new AABB(anchorX, anchorY, anchorZ, anchorX + 1.0, anchorY + 1.0, anchorZ + 1.0).m_82406_(0.35);
            LevelRenderer.m_109646_(pose, lines, anchorBox, 0.42F, 0.75F, 0.88F, 0.9F);
            // The circle is centred on the anchor block's middle, 0.05 above its lower face.
            drawCircle(pose, lines, anchorX + 0.5, anchorY + 0.05, anchorZ + 0.5, roamRadius);
        }
        buffers.m_109912_(NpcRenderTypes.SELECTION_LINES);

        NpcRouteOverlay.render(pose, buffers, entity, pulse);
        pose.m_85849_();
    }

    private static void drawCircle(PoseStack pose, VertexConsumer lines, double x, double y, double z, double radius) {
        // The circle is drawn as 64 chords, each starting where the previous one ended, from angle
        // 0 (x + radius) round to 2π, so the last chord closes the ring.
        int segments = 64;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        double px = x + radius;
        double pz = z;
        for (int i = 1; i <= segments; i++) {
            double a = (Math.PI * 2.0) * i / segments;
            double nx = x + Math.cos(a) * radius;
            double nz = z + Math.sin(a) * radius;
            float dx = (float) (nx - px);
            float dz = (float) (nz - pz);
            // Guards zero-length chords the same way as the overlay's line helper; the normal is
            // the chord's horizontal direction.
            float length = Math.max(0.0001F, (float) Math.sqrt(dx * dx + dz * dz));
            lines.m_252986_(matrix, (float) px, (float) y, (float) pz)
                    .m_85950_(0.42F, 0.75F, 0.88F, 0.55F)
                    .m_252939_(normal, dx / length, 0.0F, dz / length)
                    .m_5752_();
            lines.m_252986_(matrix, (float) nx, (float) y, (float) nz)
                    .m_85950_(0.42F, 0.75F, 0.88F, 0.55F)
                    .m_252939_(normal, dx / length, 0.0F, dz / length)
                    .m_5752_();
            px = nx;
            pz = nz;
        }
    }

    /** Alpha pulsing between 0.3 and 0.8. */
    private static float pulse() {
        double seconds = Util.m_137550_() / 1000.0;
        // sin(seconds * 3) completes one cycle about every 2.1 seconds.
        return 0.55F + 0.25F * (float) Math.sin(seconds * 3.0);
    }
}

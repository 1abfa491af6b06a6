/*
 * Smoothly turns the local player's view toward a dialog NPC over 1.5 seconds. start records the
 * target id, start time and starting angles; the render-tick handler then, at the start of each
 * frame, aims at the NPC's current position and interpolates from those angles with smoothstep
 * easing. It stops when time runs out, or earlier if the player or world is gone, the DialogScreen
 * closes or the NPC can't be found.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.client.screen.DialogScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Smoothly turns the player's camera towards the NPC of an open dialog. */
@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class DialogLookAt {

    private static final long DURATION_MS = 1_500L;

    private static int targetId = -1;
    private static long startTime;
    private static float startYaw;
    private static float startPitch;
    private static boolean active = false;

    private DialogLookAt() {}

    public static void start(int npcEntityId) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // A negative id starts nothing; calling again mid-turn restarts from the current angles.
        if (player == null || npcEntityId < 0) return;
        targetId = npcEntityId;
        startTime = System.currentTimeMillis();
        startYaw = player.m_146908_();
        startPitch = player.m_146909_();
        active = true;
    }

    public static void stop() {
        active = false;
        targetId = -1;
    }

    /** Smoothstep easing for t in [0, 1]. */
    private static float ease(float t) {
        // Example: t = 0.5 gives 0.25 × 2 = 0.5; the slope is zero at 0 and 1, so the turn eases
        // in and out.
        return t * t * (3.0f - 2.0f * t);
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !active) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) { stop(); return; }
        if (!(mc.f_91080_ instanceof DialogScreen)) { stop(); return; }

        Entity npc = mc.f_91073_.m_6815_(targetId);
        if (npc == null) { stop(); return; }

        float partial = event.renderTickTime;
        Vec3 eye = player.m_20299_(partial);
        Vec3 npcPos = npc.m_20318_(partial);

        double dx = npcPos.f_82479_ - eye.f_82479_;
        // Aims 0.9 × npc.m_20192_() above the NPC's position instead of at its base.
        double dy = (npcPos.f_82480_ + npc.m_20192_() * 0.9) - eye.f_82480_;
        double dz = npcPos.f_82481_ - eye.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        float targetYaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float targetPitch = (float) -(Mth.m_14136_(dy, horizontal) * (180.0 / Math.PI));

        // Example: 750 ms after start raw is 0.5 and eased t is 0.5, so the view is halfway to the
        // target.
        float raw = (System.currentTimeMillis() - startTime) / (float) DURATION_MS;
        float t = ease(Mth.m_14036_(raw, 0f, 1f));

        float yaw = startYaw + Mth.m_14177_(targetYaw - startYaw) * t;
        float pitch = Mth.m_14036_(startPitch + (targetPitch - startPitch) * t, -90f, 90f);

        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.f_19859_ = yaw;
        player.f_19860_ = pitch;
        player.f_20885_ = yaw;
        player.f_20886_ = yaw;

        // Checks raw rather than t; the frame that ends the turn has already applied t = 1.
        if (raw >= 1.0f) stop();
    }
}

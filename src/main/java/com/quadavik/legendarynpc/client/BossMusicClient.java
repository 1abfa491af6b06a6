package com.quadavik.legendarynpc.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-only boss music.
 *
 * <p>State is a single {@code current} {@link BossMusicSound} keyed by (entityId, soundId). A request for the
 * music already playing is not duplicated; a request for different music fades the old one out and starts the
 * new one.
 */
public final class BossMusicClient {

    /** Per-tick volume ramp (1s fade in, 2.5s fade out at 20 tps). */
    private static final float FADE_IN = 0.05F;
    /**
     * From 1.0, 0.02 per tick reaches zero in 50 ticks; the 0.05 fade-in reaches 1.0 in 20 ticks.
     */
    private static final float FADE_OUT = 0.02F;

    private static BossMusicSound current = null;

    private BossMusicClient() {}

    /**
     * Returns early, changing nothing, when f_91073_ is null or soundId is empty.
     */
    public static void play(int entityId, String soundId, double radius) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || soundId.isEmpty()) return;

        // Only an instance the sound manager still holds counts as active; a stale reference falls
        // through, and a fresh instance is started.
        boolean active = current != null && !current.m_7801_() && mc.m_91106_().m_120403_(current);
        if (active && current.entityId == entityId && current.soundId.equals(soundId)) {
            // Same boss and same track: cancel any pending fade so the track ramps back up instead
            // of being replaced.
            current.fadingOut = false; // already playing this exact music → no duplicate
            // tick() fades whenever forceStop is set, so clearing fadingOut alone would not stop
            // the fade.
            current.forceStop = false;
            return;
        }
        if (active) {
            // A different boss's music takes over: fade this one out, then start the new one.
            current.fadingOut = true;
            // The old instance keeps ticking and removes itself at level zero, so both tracks
            // overlap while it fades.
            current.forceStop = true;
        }

        ResourceLocation id;
        // An invalid id returns here with current left as is; a track already told to fade still
        // fades out.
        try {
            id = new ResourceLocation(soundId);
        } catch (Exception e) {
            return; // bad resource id
        }
        current = new BossMusicSound(SoundEvent.m_262824_(id), entityId, soundId, radius);
        mc.m_91106_().m_120367_(current);
    }

    public static void stopMusic(int entityId) {
        if (current == null || current.m_7801_()) return;
        // The sound manager no longer plays it: just drop the stale reference.
        if (!Minecraft.m_91087_().m_91106_().m_120403_(current)) {
            current = null;
            return;
        }
        // Any negative id, such as -1 from stopAll(), stops whatever is playing.
        if (entityId < 0 || current.entityId == entityId) {
            current.fadingOut = true;
            current.forceStop = true;
        }
    }

    public static void stopAll() {
        stopMusic(-1);
    }

    private static final class BossMusicSound extends AbstractTickableSoundInstance {
        final int entityId;
        final String soundId;
        final double radius; // unused
        boolean fadingOut = false;
        boolean forceStop = false;
        private float level = 0.0F;

        BossMusicSound(SoundEvent event, int entityId, String soundId, double radius) {
            super(event, SoundSource.RECORDS, RandomSource.m_216327_());
            this.entityId = entityId;
            this.soundId = soundId;
            this.radius = radius;
            // Loops until faded out and stopped in tick().
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119580_ = SoundInstance.Attenuation.NONE; // flat, global
            this.f_119582_ = true; // play relative to the listener → no spatial cutoff with distance
            this.f_119573_ = 0.0F; // start silent, ramp up
        }

        @Override
        public boolean m_7784_() {
            // Allowed to start while its volume is still zero.
            return true;
        }

        @Override
        public void m_7788_() {
            Minecraft mc = Minecraft.m_91087_();
            // forceStop keeps the track fading even while the boss is alive and the player is
            // present.
            boolean shouldPlay = !forceStop && mc.f_91073_ != null && mc.f_91074_ != null && !mc.f_91074_.m_21224_();
            if (shouldPlay) {
                // No client-side distance gate: a boss that is dead fades the music out, one that is not
                // loaded on the client keeps it playing.
                Entity boss = mc.f_91073_.m_6815_(entityId);
                if (boss != null && (!boss.m_6084_() || (boss instanceof LivingEntity living && living.m_21224_()))) {
                    shouldPlay = false;
                }
            }
            if (shouldPlay) {
                fadingOut = false;
                level = Math.min(1.0F, level + FADE_IN);
                mc.m_91397_().m_120186_(); // the boss theme owns the music channel
            } else {
                fadingOut = true;
                level = Math.max(0.0F, level - FADE_OUT);
                if (level <= 0.0F) {
                    m_119609_();
                    // Clears the shared field only if no newer instance has replaced this one, so
                    // the new track stays referenced.
                    if (BossMusicClient.current == this) BossMusicClient.current = null;
                    return;
                }
            }
            // Only reached while the track is still playing; the stopped branch returns before
            // setting volume.
            f_119573_ = level;
        }
    }
}

package com.quadavik.legendarynpc.event;

import com.quadavik.legendarynpc.network.BossMusicPacket;
import com.quadavik.legendarynpc.network.ModNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side bookkeeping for boss tracks. A mob is "armed" by stamping the
 * track and its arming radius into its persistent NBT — so the hookup survives
 * chunk unload/reload with no registry. {@link #tick} then keeps a small
 * per-mob listener set so the music starts when a player comes near and stops
 * when they leave or the boss dies.
 */
public final class BossMusic {

    /** NBT keys stamped onto an armed mob. */
    public static final String MUSIC = "LegendaryNpcMusic";
    public static final String MUSIC_RADIUS = "LegendaryNpcMusicRadius";

    /** Re-check interval in ticks: cheap, and quantizes radius edges to 0.5 s. */
    private static final int CHECK_INTERVAL = 10;

    /**
     * Per-mob state: the dimension to look the mob up in, and the players who got a start packet
     * with no stop packet since.
     */
    private static final class Tracked {
        final ResourceKey<Level> dimension;
        final Set<UUID> listeners = new HashSet<>();

        Tracked(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }
    }

    /** Armed mobs by their stable UUID (entity ids vary per load). */
    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();

    private BossMusic() {}

    /** Stamps music onto a mob and starts tracking it. No-op for blank sounds. */
    public static void arm(Entity mob, String sound, double radius) {
        if (sound == null || sound.isEmpty()) return;
        CompoundTag data = mob.getPersistentData();
        data.m_128359_(MUSIC, sound);
        data.m_128347_(MUSIC_RADIUS, radius);
        track(mob);
    }

    /** (Re-)registers an already-armed mob for tracking — used for mobs loaded from a save. */
    public static void track(Entity mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (!mob.getPersistentData().m_128441_(MUSIC)) return;
        // Replaces any existing entry, so a re-tracked mob starts over with an empty listener set.
        TRACKED.put(mob.m_20148_(), new Tracked(level.m_46472_()));
    }

    /** Forgets all tracking. */
    public static void clear() {
        TRACKED.clear();
    }

    /** Drops a player from every listener set. */
    public static void onPlayerLeave(ServerPlayer player) {
        for (Tracked t : TRACKED.values()) {
            t.listeners.remove(player.m_20148_());
        }
    }

    /** Per-server-tick driver; does its work once every {@value #CHECK_INTERVAL} ticks. */
    public static void tick(MinecraftServer server) {
        // Runs only on server ticks 0, 10, 20 and so on, and not at all when nothing is armed.
        if (TRACKED.isEmpty() || server.m_129921_() % CHECK_INTERVAL != 0) return;

        Iterator<Map.Entry<UUID, Tracked>> it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Tracked> entry = it.next();
            Tracked t = entry.getValue();
            ServerLevel level = server.m_129880_(t.dimension);
            // A missing dimension leaves both level and mob null; that case is removed below, not
            // kept.
            Entity mob = level == null ? null : level.m_8791_(entry.getKey());

            boolean alive = mob != null && mob.m_6084_()
                    && (!(mob instanceof LivingEntity le) || !le.m_21224_());
            if (!alive) {
                // Dead or gone: tell whoever is still listening that the
                // track is over.
                stopAll(server, t, mob == null ? -1 : mob.m_19879_());
                if (mob == null && level != null) {
                    // Unloaded rather than dead: keep tracking so the music
                    // resumes when the chunk comes back.
                    continue;
                }
                // Dead mobs and entries whose dimension is gone stop being tracked here.
                it.remove();
                continue;
            }

            CompoundTag data = mob.getPersistentData();
            String sound = data.m_128461_(MUSIC);
            double radius = data.m_128459_(MUSIC_RADIUS);
            if (sound.isEmpty() || radius <= 0.0) {
                it.remove(); // armed NBT cleared some other way
                continue;
            }

            double inRange = radius * radius;
            // Squared thresholds: radius 20 gives 400 to start and 625 (25 squared) to stop, so a
            // player must back off past 25 to stop.
            double outRange = inRange * 1.25 * 1.25; // hysteresis: no flapping at the edge
            for (ServerPlayer player : level.m_6907_()) {
                double d = player.m_20280_(mob);
                boolean listening = t.listeners.contains(player.m_20148_());
                // The m_5833_ check applies only when starting; a current listener is stopped only
                // by range or m_6084_.
                if (!listening && d <= inRange && player.m_6084_() && !player.m_5833_()) {
                    t.listeners.add(player.m_20148_());
                    send(player, new BossMusicPacket(mob.m_19879_(), sound, radius, true));
                } else if (listening && (d > outRange || !player.m_6084_())) {
                    t.listeners.remove(player.m_20148_());
                    send(player, new BossMusicPacket(mob.m_19879_(), sound, radius, false));
                }
            }
            // Drop listeners who are offline or no longer in the mob's level.
            t.listeners.removeIf(id -> {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                return p == null || p.m_9236_() != level;
            });
        }
    }

    /**
     * Explicitly stops an armed mob's track now: its listeners get the stop
     * packet immediately and the mob is no longer tracked.
     */
    public static void stopFor(MinecraftServer server, Entity mob) {
        // Removed first, so later ticks never see this mob again; an untracked mob sends nothing.
        Tracked t = TRACKED.remove(mob.m_20148_());
        if (t == null) return;
        stopAll(server, t, mob.m_19879_());
    }

    private static void stopAll(MinecraftServer server, Tracked t, int entityId) {
        for (UUID id : t.listeners) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // The stop packet carries no sound and zero radius; only the entity id and the false
            // flag vary.
            if (p != null) send(p, new BossMusicPacket(entityId, "", 0.0, false));
        }
        // Emptied so a kept, unloaded entry sends fresh start packets when its mob is found again.
        t.listeners.clear();
    }

    private static void send(ServerPlayer player, BossMusicPacket packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}

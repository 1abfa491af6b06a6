/*
 * Keeps an in-memory map from mob UUID to dimension and empty-time counter for mobs whose
 * persistent data holds a saved NPC tag under RESET_NPC. arm writes the tags and starts tracking;
 * ServerEvents re-tracks mobs on join and conversion, forgets destroyed ones, and calls
 * onPlayerDeath and tick. A mob is reset either once no living, non-spectating player has been
 * within RESET_RADIUS for RESET_DELAY ticks, or at once when a dying player was the last one near
 * it. reset rebuilds the NPC from the saved tag, discards the mob and runs the optional command.
 * The map is not saved; clear empties it when the server stops.
 */
package com.quadavik.legendarynpc.event;

import com.quadavik.legendarynpc.LegendaryNPC;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Turns a transformed mob back into its NPC once no living player is left near it.
 */
public final class TransformResets {

    /**
     * The keys below live in the mob's persistent data, so they survive unloading and let track
     * rebuild the map entry on join.
     */
    public static final String RESET_NPC = "LegendaryNpcResetNpc";
    public static final String RESET_RADIUS = "LegendaryNpcResetRadius";
    public static final String RESET_DELAY = "LegendaryNpcResetDelay";
    public static final String RESET_COMMAND = "LegendaryNpcResetCommand"; // kmand li jitmexxa wara reset

    private static final int CHECK_INTERVAL = 20; // ticks (~1s)

    /** Trasformazzjoni waħda li għandha t-tag u bħalissa tiġi segwita. */
    private static final class Tracked {
        final ResourceKey<Level> dimension;
        /**
         * Grows in steps of CHECK_INTERVAL and goes back to 0 whenever a player is in range.
         */
        int emptyTicks = 0;

        Tracked(ResourceKey<Level> dimension) {this.dimension = dimension;}
    }

    private static final Map<UUID, Tracked> TRACKED = new HashMap<>();

    private TransformResets() {}

    /** Arms a reset on the mob; the delay is at least CHECK_INTERVAL ticks. */
    public static void arm(Entity mob, CompoundTag npcTag, double radius, int delayTicks, String command) {
        CompoundTag data = mob.getPersistentData();
        data.m_128365_(RESET_NPC, npcTag);
        data.m_128347_(RESET_RADIUS, radius);
        // A delay below the check interval could never be measured; for example, 5 becomes 20,
        // which means a reset on the first empty check.
        data.m_128405_(RESET_DELAY, Math.max(CHECK_INTERVAL, delayTicks));
        if (command != null && !command.isEmpty()) data.m_128359_(RESET_COMMAND, command);
        track(mob);
    }

    public static void track(Entity mob) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        if (!mob.getPersistentData().m_128441_(RESET_NPC)) return;
        // put replaces any earlier entry, so re-tracking restarts the empty count at 0.
        TRACKED.put(mob.m_20148_(), new Tracked(level.m_46472_()));
    }

    public static void forget(UUID id) {
        TRACKED.remove(id);
    }

    public static void clear() {
        TRACKED.clear();
    }

    /** Resets at once every tracked mob near the dead player that has no other living player in its radius. */
    public static void onPlayerDeath(ServerPlayer dead) {
        if (TRACKED.isEmpty() || !(dead.m_9236_() instanceof ServerLevel level)) return;
        Iterator<Map.Entry<UUID, Tracked>> it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Tracked> entry = it.next();
            if (entry.getValue().dimension != level.m_46472_()) continue;
            Entity mob = level.m_8791_(entry.getKey());
            if (mob == null || !mob.m_6084_()) continue;
            CompoundTag data = mob.getPersistentData();
            double radius = data.m_128459_(RESET_RADIUS);
            // Squared distances avoid a square root; a radius of 8 compares against 64.
            if (radius <= 0 || dead.m_20280_(mob) > radius * radius) continue;
            boolean survivors = !level.m_6443_(ServerPlayer.class, mob.m_20191_().m_82400_(radius),
                    other -> other != dead && other.m_6084_() && !other.m_5833_()).isEmpty();
            // Any other living player in range keeps the mob, and it stays tracked for the normal
            // timed check.
            if (survivors) continue;
            it.remove();
            reset(level, mob, data.m_128469_(RESET_NPC), data.m_128461_(RESET_COMMAND));
        }
    }

    /** Every CHECK_INTERVAL ticks: resets mobs that have had no player in their radius for their delay. */
    public static void tick(MinecraftServer server) {
        // Runs only on ticks that are a multiple of 20.
        if (TRACKED.isEmpty() || server.m_129921_() % CHECK_INTERVAL != 0) return;
        Iterator<Map.Entry<UUID, Tracked>> it = TRACKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Tracked> entry = it.next();
            ServerLevel level = server.m_129880_(entry.getValue().dimension);
            // An entry whose dimension no longer exists is dropped.
            if (level == null) {it.remove(); continue;}
            Entity mob = level.m_8791_(entry.getKey());
            if (mob == null) continue; // not loaded: stays tracked
            if (!mob.m_6084_() || (mob instanceof LivingEntity living && living.m_21224_())) {
                it.remove();
                continue;
            }
            CompoundTag data = mob.getPersistentData();
            // A mob that lost its saved tag, or has a zero radius, can never reset, so tracking
            // stops.
            if (!data.m_128441_(RESET_NPC)) {it.remove(); continue;}
            double radius = data.m_128459_(RESET_RADIUS);
            if (radius <= 0) {it.remove(); continue;}

            boolean anyone = !level.m_6443_(ServerPlayer.class, mob.m_20191_().m_82400_(radius),
                    other -> other.m_6084_() && !other.m_5833_()).isEmpty();
            Tracked tracked = entry.getValue();
            if (anyone) {tracked.emptyTicks = 0; continue;}

            // With RESET_DELAY 100, five empty checks in a row (20, 40, 60, 80, 100) reach the
            // delay and trigger the reset.
            tracked.emptyTicks += CHECK_INTERVAL;
            if (tracked.emptyTicks < data.m_128451_(RESET_DELAY)) continue;
            // The entry is removed before reset, so a failed reset is not retried until the mob is
            // tracked again.
            it.remove();
            reset(level, mob, data.m_128469_(RESET_NPC), data.m_128461_(RESET_COMMAND));
        }
    }

    private static void reset(ServerLevel level, Entity mob, CompoundTag npcTag, String command) {
        // Building from a copy leaves the mob's stored tag unchanged if this attempt fails.
        Entity npc = EntityType.m_20645_(npcTag.m_6426_(), level, e -> e);
        if (npc == null) {
            LegendaryNPC.LOG.warn("transform reset: could not rebuild NPC from {}, the fight stays as it is",
                    npcTag.m_128461_("id"));
            return;
        }
        // The saved UUID may still be in use; give the rebuilt NPC a new one
        if (level.m_8791_(npc.m_20148_()) != null) {
            npc.m_20084_(UUID.randomUUID());
        }
        if (!level.m_7967_(npc)) {
            LegendaryNPC.LOG.warn("transform reset: could not place NPC {}, the fight stays as it is",
                    npcTag.m_128461_("DefinitionId"));
            return;
        }
        CompoundTag data = mob.getPersistentData();
        // Clearing the kill tags first means the mob's removal below cannot award kill flags or
        // run its kill command.
        data.m_128473_("LegendaryNpcKillFlag");
        data.m_128473_("LegendaryNpcKillCommand");
        data.m_128473_(RESET_NPC);
        // The boss music for this mob stops as the fight ends.
        BossMusic.stopFor(level.m_7654_(), mob);
        mob.m_146870_(); // discarded, not killed: no kill is counted

        LegendaryNPC.LOG.info("transform reset: {} restored at {} {} {}",
                npcTag.m_128461_("DefinitionId"), npc.m_146903_(), npc.m_146904_(), npc.m_146907_());
        if (command != null && !command.isEmpty()) {
            // Runs at the restored NPC's position with permission level 2
            level.m_7654_().m_129892_().m_230957_(npc.m_20203_().m_81325_(2).m_81324_(), command);
        }
    }
}

/*
 * Routes Forge server events into the mod's subsystems. At the end of each server tick it advances
 * dialog timers, transform resets, boss music, board availability and pending definition writes,
 * checks dialog distance every 50 ticks and board restocks every 20. Entity join, leave, death and
 * conversion events keep TransformResets and BossMusic tracking in step with entities, and turn
 * kills into counter awards and kill flags; COUNTED_KILLS keeps the death and leave paths from
 * counting one entity twice. Lifecycle events reload definitions before start and flush pending
 * definition writes on level save and server stop.
 */
package com.quadavik.legendarynpc.event;

import com.quadavik.legendarynpc.board.BoardSession;
import com.quadavik.legendarynpc.command.NpcCommand;
import com.quadavik.legendarynpc.config.AdvancementTriggers;
import com.quadavik.legendarynpc.config.BoardDefinition;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.data.BoardRotationData;
import com.quadavik.legendarynpc.data.CounterIndex;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.DialogSession;
import com.quadavik.legendarynpc.dialog.action.Actions;
import com.quadavik.legendarynpc.dialog.action.DialogTimers;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "legendarynpc")
public final class ServerEvents {

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        // Cheap early exit, so advancements are not looked up when no triggers are configured.
        if (AdvancementTriggers.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Triggers are looked up by the advancement's id; the actions run for this player in the
        // context of the trigger's NPC.
        AdvancementTriggers.Trigger trigger = AdvancementTriggers.get(event.getAdvancement().m_138327_());
        if (trigger == null) return;
        Actions.run(trigger.actions(), new DialogContext(player, trigger.npc(), null));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases, so filtering on END makes everything
        // below run once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        DialogTimers.tick(server);
        TransformResets.tick(server);
        BossMusic.tick(server);
        BoardSession.tickAvailability(server);
        NpcDefinitionManager.tickPendingWrites();
        // Kull 50 tick (~2.5s)
        if (server.m_129921_() % 50 == 0) DialogSession.tickDistanceCheck(server);
        // Board restocks are checked once a second
        if (server.m_129921_() % 20 != 0) return;
        // `now` is read once, so every board in this pass is compared against the same time.
        long now = server.m_129783_().m_46467_();
        BoardRotationData data = BoardRotationData.get(server);
        for (Map.Entry<String, Map<String, BoardDefinition>> defEntry : NpcDefinitionManager.allBoards().entrySet()) {
            String defId = defEntry.getKey();
            for (Map.Entry<String, BoardDefinition> boardEntry : defEntry.getValue().entrySet()) {
                int restock = boardEntry.getValue().restock_time;
                if (restock <= 0) continue; // mhux fit-rotazzjoni
                String key = BoardRotationData.key(defId, boardEntry.getKey());
                long last = data.last(key);
                // A board seen for the first time only records the current time as its start; it
                // gets no restock sound until a full period has passed.
                if (last < 0) { data.set(key, now); continue; }
                if (now - last >= restock) {
                    // The new mark stays on the period grid instead of jumping to `now`. For
                    // example, restock 100, last 1000 and now 1250 give 1000 + 100 * 2 = 1200, and
                    // the sound plays once even though two periods passed.
                    data.set(key, last + restock * ((now - last) / restock));
                    playRestockAt(server, defId);
                }
            }
        }
    }

    // Ħoss u partiċelli għand l-NPCs ta' din il-definizzjoni fi kwalunkwe dimension
    private static void playRestockAt(MinecraftServer server, String defId) {
        // Every level is searched because NPCs of one definition can be in any dimension; each
        // match gets one sound and 12 particles, 0.3 blocks above its head.
        for (ServerLevel level : server.m_129785_()) {
            for (NpcEntity npc : level.m_143280_(EntityTypeTest.m_156916_(NpcEntity.class),
                    e -> defId.equals(e.getDefinitionId()))) {
                level.m_5594_(null, npc.m_20183_(), ModSounds.RESTOCK.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
                level.m_8767_(ParticleTypes.f_123748_, npc.m_20185_(), npc.m_20186_() + npc.m_20206_() + 0.3,
                        npc.m_20189_(), 12, 0.3, 0.3, 0.3, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        NpcCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        NpcDefinitionManager.reload();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        CounterIndex.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        NpcDefinitionManager.flushAllPending();
        TransformResets.clear();
        BossMusic.clear();
    }

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        NpcDefinitionManager.flushAllPending();
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; all tracking here is server state.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof NpcEntity npc) {
            NpcDefinition def = NpcDefinitionManager.get(npc.getDefinitionId());
            // Reapplying the current definition lets a loaded NPC pick up reloaded definitions; an
            // unknown id leaves the NPC as it was.
            if (def != null) npc.applyDefinition(def);
            // NPCs themselves are never tracked for resets or boss music.
            return;
        }
        // Called for every non-NPC entity; TransformResets.track ignores entities without a
        // RESET_NPC tag.
        TransformResets.track(event.getEntity());
        BossMusic.track(event.getEntity());
    }

    // Entities whose death was already counted, so death and leave don't count it twice
    private static final Set<UUID> COUNTED_KILLS = new HashSet<>();

    /**
     * LOWEST priority, so this listener runs after the others.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_() || dead.m_213877_()) return;
        // A player's death can trigger an immediate reset of nearby transformed mobs.
        if (dead instanceof ServerPlayer deadPlayer) TransformResets.onPlayerDeath(deadPlayer);
        if (dead.m_20194_() != null) BossMusic.stopFor(dead.m_20194_(), dead); // boss mejjet: il-mużika tieqaf
        // The kill flag does not depend on who gets credit; awardKillFlag uses the player UUID
        // stored on the mob.
        awardKillFlag(dead);
        ServerPlayer player = creditedPlayer(dead, event.getSource());
        if (player == null) return;
        // countKill skips NPCs and any UUID already in COUNTED_KILLS.
        countKill(player, dead);
    }

    // Also counts deaths that never fired LivingDeathEvent, e.g. removals by command
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof LivingEntity living) || living instanceof NpcEntity) return;
        Entity.RemovalReason reason = living.m_146911_();
        // Only removals whose reason reports the entity as destroyed count; other removals leave
        // tracking and counters untouched.
        boolean destroyed = reason != null && reason.m_146965_();
        if (destroyed && living.m_20194_() != null) {
            BossMusic.stopFor(living.m_20194_(), living);
            TransformResets.forget(living.m_20148_());
        }
        if (destroyed && !(living instanceof ServerPlayer)) {
            // Besides a KILLED reason, a dying state or health of zero or less also counts as a
            // kill, so a killing blow followed by another removal reason still counts.
            boolean killed = reason == Entity.RemovalReason.KILLED
                    || living.m_21224_() || living.m_21223_() <= 0.0f;
            if (killed) {
                awardKillFlag(living);
                // No DamageSource comes with this event, so the entity's stored damage source is
                // used for credit.
                ServerPlayer player = creditedPlayer(living, living.m_21225_());
                if (player != null) countKill(player, living);
            }
        }
        // Runs on every leave, after any countKill, so a death followed by its leave counts once
        // and the set does not keep UUIDs of entities that are gone.
        COUNTED_KILLS.remove(living.m_20148_());
    }

    // Carries the mod's persistent tags over to the converted entity
    @SubscribeEvent
    public static void onLivingConvert(LivingConversionEvent.Post event) {
        LivingEntity from = event.getEntity();
        LivingEntity to = event.getOutcome();
        if (from == null || to == null || to.m_9236_().m_5776_()) return;
        CompoundTag src = from.getPersistentData();
        CompoundTag dst = to.getPersistentData();
        boolean copied = false;
        for (String key : src.m_128431_()) {
            // Only keys with the LegendaryNpc prefix are copied, and keys the target already has
            // are kept.
            if (!key.startsWith("LegendaryNpc") || dst.m_128441_(key)) continue;
            Tag tag = src.m_128423_(key);
            // A copy is stored, so the two entities do not share one tag object.
            if (tag != null) { dst.m_128365_(key, tag.m_6426_()); copied = true; }
        }
        // Tracking is keyed by UUID, so the converted entity must be registered under its own id.
        if (copied || dst.m_128441_(TransformResets.RESET_NPC)) TransformResets.track(to);
        if (copied || dst.m_128441_("LegendaryNpcMusic")) BossMusic.track(to);
    }

    // Killer player, a pet's owner, then the last hurting player or the last attacker
    private static ServerPlayer creditedPlayer(LivingEntity dead, DamageSource source) {
        // Credit order: a player damage source, then the owner of a pet that dealt the damage,
        // then players recorded on the dead entity itself.
        if (source != null) {
            if (source.m_7639_() instanceof ServerPlayer sourcePlayer) return sourcePlayer;
            if (source.m_7639_() instanceof OwnableEntity pet
                    && pet.m_269323_() instanceof ServerPlayer ownerPlayer) return ownerPlayer;
        }
        if (dead.m_21232_() instanceof ServerPlayer killer) return killer;
        if (dead.m_21188_() instanceof ServerPlayer mobTarget) return mobTarget;
        return null;
    }

    private static void countKill(ServerPlayer player, LivingEntity dead) {
        if (dead instanceof NpcEntity) return;
        // Set.add returns false for a UUID already counted, which stops a second count.
        if (!COUNTED_KILLS.add(dead.m_20148_())) return;
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        // Entity types without a registry key are not counted.
        if (typeKey == null) return;
        CounterIndex.awardKill(player, typeKey.toString(), dead.m_6095_());
    }

    private static void awardKillFlag(LivingEntity dead) {
        CompoundTag data = dead.getPersistentData();
        String flag = data.m_128461_("LegendaryNpcKillFlag");
        String command = data.m_128461_("LegendaryNpcKillCommand");
        // Missing string tags read as empty, so untagged mobs return here.
        if (flag.isEmpty() && command.isEmpty()) return;
        // Removing both tags before acting means a later call, such as death followed by leave,
        // finds nothing and does nothing.
        data.m_128473_("LegendaryNpcKillFlag");
        data.m_128473_("LegendaryNpcKillCommand");
        MinecraftServer server = dead.m_20194_();
        if (server == null) return;
        // Runs at the mob's position with permission level 2
        if (!command.isEmpty()) {
            server.m_129892_().m_230957_(dead.m_20203_().m_81325_(2).m_81324_(), command);
        }
        if (flag.isEmpty()) return;
        // Without a stored player UUID the flag goes to nobody, not even to nearby players.
        if (!data.m_128403_("LegendaryNpcKillPlayer")) return;

        UUID id = data.m_128342_("LegendaryNpcKillPlayer");
        String scope = data.m_128461_("LegendaryNpcKillOwner");
        ServerPlayer owner = server.m_6846_().m_11259_(id);
        // An offline credited player gets nothing, but the radius pass below still runs.
        if (owner != null) NpcProgress.setFlag(owner, scope, flag, 1);

        // Also sets the flag for other players within the radius
        double radius = data.m_128459_("LegendaryNpcKillRadius");
        // Zero or missing radius limits the flag to the credited player.
        if (radius <= 0) return;
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        // The search area is the mob's bounding box grown by the radius, so it is a box rather
        // than a sphere.
        for (ServerPlayer nearby : level.m_45976_(ServerPlayer.class, dead.m_20191_().m_82400_(radius))) {
            if (nearby.m_20148_().equals(id)) continue; // il-kreditat diġà fuq
            NpcProgress.setFlag(nearby, scope, flag, 1);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        BlockState state = event.getState();
        ResourceLocation blockKey = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (blockKey == null) return;
        // Each block broken by a player on the server is passed to the counters under its registry
        // id.
        CounterIndex.awardBlock(player, blockKey.toString(), state);
    }

    private ServerEvents() {}
}

package com.quadavik.legendarynpc.event;

import com.quadavik.legendarynpc.config.DialogDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.DialogLogic;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.QuestMarkerPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-side broadcaster for the NPC quest-marker overlay. Every {@link NpcEntity}
 * within range of a player is evaluated for that player; when the result changes
 * (or the NPC first comes into range) a {@link QuestMarkerPacket} goes out.
 *
 * A player's computed marker is cached per NPC and only recomputed when the
 * player is invalidated, the single cached entry is dropped, or, for definitions
 * flagged by {@link NpcDefinitionManager#markerNeedsPolling}, every
 * {@link #POLL_TICKS}. A marker is only re-sent when it differs from what the
 * player was last sent.
 */
@Mod.EventBusSubscriber(modid = "legendarynpc")
public final class QuestMarkerService {

    /**
     * Update passes run every 20 ticks. POLL_TICKS is a multiple of this, so every fifth pass is
     * also a poll pass.
     */
    private static final int INTERVAL_TICKS = 20;
    /** Recheck period for polled markers (~5 s). */
    private static final int POLL_TICKS = 100;
    private static final double RANGE = 48.0;

    /** player UUID -> (entity id -> last-sent state). Entries are dropped when the NPC leaves range. */
    private static final Map<UUID, Map<Integer, MarkerState>> SENT = new HashMap<>();

    /** player UUID -> (entity id -> cached marker id). */
    private static final Map<UUID, Map<Integer, String>> CACHED = new HashMap<>();

    /** Players whose quest state changed since their last update pass. */
    private static final Set<UUID> DIRTY = new HashSet<>();

    private static int ticks = 0;

    private QuestMarkerService() {
    }

    /** Mark one player's quest state as changed: their markers are recomputed next pass. */
    public static void invalidate(UUID player) {
        DIRTY.add(player);
    }

    public static void invalidate(ServerPlayer player) {
        DIRTY.add(player.m_20148_());
    }

    /** Drops one cached marker for the player. */
    public static void invalidate(UUID player, int npcEntityId) {
        // Drops only the cache, not SENT. The marker is recomputed on the next pass and is re-sent
        // only if it differs.
        Map<Integer, String> cached = CACHED.get(player);
        if (cached != null) {
            cached.remove(npcEntityId);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The increment comes before the test, so the first pass runs on tick 20.
        if (++ticks % INTERVAL_TICKS != 0) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Polled markers are rechecked every POLL_TICKS; dirty players have
        // their whole cache dropped and recomputed now.
        boolean pollDue = ticks % POLL_TICKS == 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // remove() both reads and clears the flag, so one invalidation causes exactly one full
            // recompute.
            boolean dirty = DIRTY.remove(player.m_20148_());
            if (dirty) {
                CACHED.remove(player.m_20148_());
            }
            updatePlayer(player, dirty || pollDue);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity().m_20148_());
        CACHED.remove(event.getEntity().m_20148_());
        DIRTY.remove(event.getEntity().m_20148_());
    }

    private static void updatePlayer(ServerPlayer player, boolean recheckPolled) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Map<Integer, MarkerState> sent = SENT.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        Map<Integer, String> cached = CACHED.computeIfAbsent(player.m_20148_(), k -> new HashMap<>());
        // Only players passing one of these checks can ever be sent hidden = true.
        boolean seesHidden = player.m_7500_() || player.m_5833_();

        Set<Integer> seen = new HashSet<>();
        List<NpcEntity> npcs = level.m_45976_(
                NpcEntity.class, player.m_20191_().m_82400_(RANGE));
        for (NpcEntity npc : npcs) {
            seen.add(npc.m_19879_());
            String marker = cached.get(npc.m_19879_());
            boolean polled = NpcDefinitionManager.markerNeedsPolling(npc.getDefinitionId());
            // Non-polled markers stay cached until invalidated. Polled ones are also recomputed on
            // poll passes and for dirty players.
            if (marker == null || (polled && recheckPolled)) {
                marker = computeMarker(player, npc);
                cached.put(npc.m_19879_(), marker);
            }
            boolean hidden = seesHidden && npc.wouldHideFor(player);
            MarkerState state = new MarkerState(marker, hidden);
            // Only changes hit the wire: an unchanged marker costs nothing.
            if (!state.equals(sent.get(npc.m_19879_()))) {
                sent.put(npc.m_19879_(), state);
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new QuestMarkerPacket(npc.m_19879_(), marker, hidden));
            }
        }

        // NPCs that left range or died: drop the client-side entry too.
        List<Integer> gone = new ArrayList<>();
        // Ids are collected first and removed afterwards, so SENT is not modified while it is
        // being iterated.
        for (Map.Entry<Integer, MarkerState> e : sent.entrySet()) {
            if (!seen.contains(e.getKey())) {
                gone.add(e.getKey());
            }
        }
        for (int id : gone) {
            MarkerState last = sent.remove(id);
            // A clear goes out only if the client was showing something. An NPC last sent with no
            // marker and not hidden needs no packet.
            if (last != null && (!last.marker().isEmpty() || last.hidden())) {
                ModNetwork.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new QuestMarkerPacket(id, "", false));
            }
        }
    }

    /** One player's visible state for one NPC: the marker and the hidden flag. */
    private record MarkerState(String marker, boolean hidden) {
    }

    /** The marker id this player should see on this NPC (empty = none). */
    private static String computeMarker(ServerPlayer player, NpcEntity npc) {
        String defId = npc.getDefinitionId();
        // An empty string means no marker, the same value used to clear an entry on the client.
        if (!NpcDefinitionManager.hasMarkerDialog(defId)) {
            return "";
        }
        DialogDefinition dialog =
                NpcDefinitionManager.getDialog(defId);
        if (dialog == null || dialog.dialogs.isEmpty()) {
            return "";
        }
        DialogContext ctx = new DialogContext(player, defId, npc);
        return DialogLogic.markerFor(dialog, ctx);
    }
}

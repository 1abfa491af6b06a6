package com.quadavik.legendarynpc.dialog;

import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.CloseDialogPacket;
import com.quadavik.legendarynpc.network.ModNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side tracking of which dialog a player currently has open.
 *
 * <p>The client never reports where in the conversation it is — every answer
 * packet is interpreted against this server-held session, so a modified client
 * cannot jump ahead or forge state. The session binds to a specific NPC entity
 * and is dropped when the player walks out of range.
 */
public final class DialogSession {

    /**
     * Compared against player.m_20280_(npc) in tickDistanceCheck; a session is dropped only when
     * that value is strictly greater than this.
     */
    private static final double MAX_DISTANCE_SQR = 256.0;

    public final String definitionId;
    public final int npcEntityId;
    public String currentScreen;

    private DialogSession(String definitionId, int npcEntityId, String currentScreen) {
        this.definitionId = definitionId;
        this.npcEntityId = npcEntityId;
        this.currentScreen = currentScreen;
    }

    /**
     * Keyed by player UUID, so each player holds at most one session; open replaces any earlier
     * one.
     */
    private static final Map<UUID, DialogSession> ACTIVE = new HashMap<>();

    public static void open(UUID player, String definitionId, Entity npc, String screen) {
        // Only the entity id is stored, so the NPC is looked up again on each use and may no
        // longer exist.
        ACTIVE.put(player, new DialogSession(definitionId, npc.m_19879_(), screen));
    }

    public static DialogSession get(UUID player) {
        return ACTIVE.get(player);
    }

    public static void close(UUID player) {
        ACTIVE.remove(player);
    }

    /**
     * Whether any player currently has {@code npcEntityId} open in a dialog.
     * Cheap (short-circuits when nobody is talking to anyone).
     */
    public static boolean isNpcInDialog(int npcEntityId) {
        // Otherwise a linear scan over all sessions.
        if (ACTIVE.isEmpty()) return false;
        for (DialogSession session : ACTIVE.values()) {
            if (session.npcEntityId == npcEntityId) return true;
        }
        return false;
    }

    /**
     * Drops sessions for players who have disconnected or wandered out of range of
     * their NPC, so a stale dialog can't be acted on after the conversation "ended"
     * in-world.
     */
    public static void tickDistanceCheck(MinecraftServer server) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Removal goes through the iterator so the map can be changed while it is being walked.
        Iterator<Map.Entry<UUID, DialogSession>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, DialogSession> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                // No close packet is sent, since there is no player to send it to.
                it.remove(); // player logged out
                continue;
            }
            // The NPC is looked up in the player's current level, so it is not found if the player
            // is in another level.
            Entity npc = player.m_284548_().m_6815_(entry.getValue().npcEntityId);
            // Drop the dialogue if the NPC is gone, has died, the player walked away,
            // or the NPC is no longer available to this player.
            if (npc == null || !npc.m_6084_()
                    || player.m_20280_(npc) > MAX_DISTANCE_SQR
                    || (npc instanceof NpcEntity n && !n.isAvailableTo(player))) {
                it.remove();
                // Tell the client to close too, or its GUI stays open on a dead answer.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new CloseDialogPacket());
            }
        }
    }
}

/*
 * Keeps at most one open board per player UUID in a static map and closes boards the player can no
 * longer use. BoardManager calls open, get and close. tickAvailability walks every entry and sends
 * a CloseDialogPacket when the NPC is missing, fails m_6084_, is beyond the distance limit, or
 * reports isAvailableTo as false.
 */
package com.quadavik.legendarynpc.board;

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

/** Alle gerade offenen Shop-Tafeln (Spieler → Session) mit automatischer Reichweiten-Prüfung. */
public final class BoardSession {
    public final String definitionId;
    public final String boardId;
    public final int npcEntityId;

    private BoardSession(String definitionId, String boardId, int npcEntityId) {
        this.definitionId = definitionId;
        this.boardId = boardId;
        this.npcEntityId = npcEntityId;
    }

    /**
     * A plain HashMap with no locking, so every call must come from the same thread.
     */
    private static final Map<UUID, BoardSession> ACTIVE = new HashMap<>();

    public static void open(UUID player, String definitionId, String boardId, int npcEntityId) {
        // Opening again replaces the player's earlier session.
        ACTIVE.put(player, new BoardSession(definitionId, boardId, npcEntityId));
    }

    public static BoardSession get(UUID player) {
        return ACTIVE.get(player);
    }

    public static void close(UUID player) {
        ACTIVE.remove(player);
    }

    public static void tickAvailability(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        // An explicit iterator lets entries be removed during the walk.
        Iterator<Map.Entry<UUID, BoardSession>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, BoardSession> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Entries for players not found on the server are dropped without sending anything.
            if (player == null) { it.remove(); continue; }
            Entity npc = player.m_284548_().m_6815_(entry.getValue().npcEntityId);
            // The distance test compares the value from m_20280_ against 64.0.
            boolean gone = npc == null || !npc.m_6084_() || player.m_20280_(npc) > 64.0
                    || (npc instanceof NpcEntity n && !n.isAvailableTo(player));
            if (!gone) continue;
            it.remove();
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CloseDialogPacket());
        }
    }
}

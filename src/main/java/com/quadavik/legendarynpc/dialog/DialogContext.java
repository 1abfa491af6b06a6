package com.quadavik.legendarynpc.dialog;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Everything the DSL evaluators need: who the player is, which NPC and script
 * are being talked through, and the level/server where reactions take place.
 *
 * <p>The level is taken from the player when there is one, otherwise from the NPC.
 */
public class DialogContext {

    public final ServerPlayer player;
    /** The NPC's definition id. */
    public final String definitionId;
    /** The NPC in question, or {@code null} when there is none. */
    public final Entity npc;

    /**
     * Any argument may be null; level(), server() and random() below each fall back instead of
     * failing.
     */
    public DialogContext(ServerPlayer player, String definitionId, Entity npc) {
        this.player = player;
        this.definitionId = definitionId;
        this.npc = npc;
    }

    /** True when this context has a player. */
    public boolean hasPlayer() {
        return player != null;
    }

    public ServerLevel level() {
        // The player's level wins even when an NPC is also present.
        if (player != null) return player.m_284548_();
        if (npc != null && npc.m_9236_() instanceof ServerLevel sl) return sl;
        // Null when there is neither a player nor an NPC in a ServerLevel; server() then also
        // returns null.
        return null;
    }

    public MinecraftServer server() {
        ServerLevel level = level();
        return level == null ? null : level.m_7654_();
    }

    public RandomSource random() {
        ServerLevel level = level();
        // Without a level, a new RandomSource is made on every call, so nothing is shared between
        // calls.
        return level == null ? RandomSource.m_216327_() : level.m_213780_();
    }
}

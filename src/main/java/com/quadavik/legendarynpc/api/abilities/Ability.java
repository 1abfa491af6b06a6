package com.quadavik.legendarynpc.api.abilities;

import net.minecraft.server.level.ServerPlayer;

/**
 * Handler for one registered ability id. All callbacks receive a server-side player.
 */
public interface Ability {

    /** Called when the player acquires the ability. */
    default void onGain(ServerPlayer player) {
    }

    /** Called when the player loses the ability. */
    default void onLose(ServerPlayer player) {
    }

    /** Called on player login when the ability is held. Defaults to {@link #onGain}. */
    default void onLogin(ServerPlayer player) {
        // A handler that overrides only onGain also runs that code at login and respawn, so it
        // should cope with repeated calls.
        onGain(player);
    }

    /** Called when the player respawns with the ability still held. Defaults to {@link #onGain}. */
    default void onRespawn(ServerPlayer player) {
        onGain(player);
    }
}

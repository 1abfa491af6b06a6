package com.quadavik.legendarynpc.event;

import com.quadavik.legendarynpc.api.abilities.AbilitiesChangedEvent;
import com.quadavik.legendarynpc.quest.PlayerAbilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the "recompute everything" pass so a player's abilities are correct
 * the moment they enter the world and right after every respawn.
 */
@Mod.EventBusSubscriber(modid = "legendarynpc")
public final class AbilityEvents {

    /**
     * Static holder for event handlers only; never instantiated.
     */
    private AbilityEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Client-side player entities fail this check, so the bookkeeping only runs for server
        // players.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login is the one case where previous cached state is meaningless
            // (the player object is brand new), so drop any stale entry first
            // and refresh from a clean slate.
            PlayerAbilities.forget(player.m_20148_());
            PlayerAbilities.refresh(player, AbilitiesChangedEvent.Reason.LOGIN);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Unlike login, nothing is forgotten here: the existing entry is kept and refresh runs
            // with the RESPAWN reason.
            PlayerAbilities.refresh(player, AbilitiesChangedEvent.Reason.RESPAWN);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops this player's entry on logout; the next login forgets and refreshes again
            // anyway.
            PlayerAbilities.forget(player.m_20148_());
        }
    }
}

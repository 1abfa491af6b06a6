package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Loads the NPC definitions from the local config on the client when joining a remote server.
 *
 * <p>On a singleplayer world or a LAN-hosted save the integrated server already holds the definitions,
 * so nothing is reloaded there; {@link #reloadIfRemote} checks that at runtime.
 */
@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class ClientDefinitionLoader {

    private ClientDefinitionLoader() {}

    /**
     * @return {@code true} when there is no integrated server, i.e. the client is connected to a
     *         dedicated / remote server.
     */
    public static boolean onDedicatedServer() {
        // A null result from m_91092_ is the only test used to decide the remote case.
        return Minecraft.m_91087_().m_91092_() == null;
    }

    /**
     * Loads NPC definitions from the local config directory into the client
     * only when the client is on a remote server. No-op otherwise.
     */
    public static void reloadIfRemote() {
        if (!onDedicatedServer()) {
            // Integrated server already holds the canonical definitions; do not clobber.
            return;
        }
        // Runs on every login to a remote server, so each reconnect re-reads the local config; the
        // returned count is only logged.
        int count = NpcDefinitionManager.reload();
        LegendaryNPC.LOG.info("Client loaded {} NPC definition(s) from local config for remote server", count);
    }

    /**
     * Fires on each login, so the decision between remote and integrated is made anew per
     * connection.
     */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        reloadIfRemote();
    }
}

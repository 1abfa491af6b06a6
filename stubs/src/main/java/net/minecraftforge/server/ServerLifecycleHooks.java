// Stand-in for the game's ServerLifecycleHooks.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the game when its server starts, cleared when it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}

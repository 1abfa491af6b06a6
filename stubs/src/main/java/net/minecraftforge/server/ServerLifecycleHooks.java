// Stand-in for the game's ServerLifecycleHooks.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}

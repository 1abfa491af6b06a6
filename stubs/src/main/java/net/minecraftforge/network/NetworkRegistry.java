// Stand-in for the game's NetworkRegistry.
package net.minecraftforge.network;

public class NetworkRegistry {
}

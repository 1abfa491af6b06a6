// Stand-in for the game's NetworkEvent.
package net.minecraftforge.network;

public class NetworkEvent {
}

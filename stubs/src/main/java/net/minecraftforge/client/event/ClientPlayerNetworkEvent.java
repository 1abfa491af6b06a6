// Stand-in for the game's ClientPlayerNetworkEvent.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
}

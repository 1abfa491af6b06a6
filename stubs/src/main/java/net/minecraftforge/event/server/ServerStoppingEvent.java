// Stand-in for the game's ServerStoppingEvent.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}

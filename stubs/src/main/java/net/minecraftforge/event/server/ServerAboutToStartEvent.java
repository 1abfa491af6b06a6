// Stand-in for the game's ServerAboutToStartEvent.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}

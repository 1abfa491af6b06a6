// Stand-in for the game's TickEvent.
package net.minecraftforge.event;

public class TickEvent {
}

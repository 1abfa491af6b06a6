// Stand-in for the game's EventPriority.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}

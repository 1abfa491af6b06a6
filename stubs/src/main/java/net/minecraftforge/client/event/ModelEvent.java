// Stand-in for the game's ModelEvent.
package net.minecraftforge.client.event;

public class ModelEvent {
}

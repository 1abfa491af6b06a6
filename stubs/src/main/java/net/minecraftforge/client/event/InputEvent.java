// Stand-in for the game's InputEvent.
package net.minecraftforge.client.event;

public class InputEvent {
}

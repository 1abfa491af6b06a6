// Stand-in for the game's ScreenEvent.
package net.minecraftforge.client.event;

public class ScreenEvent {
}

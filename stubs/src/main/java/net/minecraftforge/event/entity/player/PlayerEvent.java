// Stand-in for the game's PlayerEvent.
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
}

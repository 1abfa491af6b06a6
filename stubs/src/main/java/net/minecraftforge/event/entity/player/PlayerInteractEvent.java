// Stand-in for the game's PlayerInteractEvent.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
}

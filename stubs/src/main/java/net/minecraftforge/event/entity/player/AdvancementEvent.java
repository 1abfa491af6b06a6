// Stand-in for the game's AdvancementEvent.
package net.minecraftforge.event.entity.player;

public class AdvancementEvent {
}

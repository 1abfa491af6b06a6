// Stand-in for the game's BlockEvent.
package net.minecraftforge.event.level;

public class BlockEvent {
}

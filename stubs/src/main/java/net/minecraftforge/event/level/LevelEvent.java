// Stand-in for the game's LevelEvent.
package net.minecraftforge.event.level;

public class LevelEvent {
}

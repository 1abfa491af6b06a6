// Stand-in for the game's EntityJoinLevelEvent.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}

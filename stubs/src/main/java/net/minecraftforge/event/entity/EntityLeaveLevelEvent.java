// Stand-in for the game's EntityLeaveLevelEvent.
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent {
}

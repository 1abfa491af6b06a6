// Stand-in for the game's AttackEntityEvent.
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}

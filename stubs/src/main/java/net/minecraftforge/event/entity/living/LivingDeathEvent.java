// Stand-in for the game's LivingDeathEvent.
package net.minecraftforge.event.entity.living;

public class LivingDeathEvent {
}

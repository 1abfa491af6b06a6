// Stand-in for the game's LivingConversionEvent.
package net.minecraftforge.event.entity.living;

public class LivingConversionEvent {
}

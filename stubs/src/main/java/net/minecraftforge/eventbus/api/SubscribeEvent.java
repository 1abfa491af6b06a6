// Stand-in for the game's SubscribeEvent.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}

// Stand-in for the game's CreativeModeTabs.
package net.minecraft.world.item;

public class CreativeModeTabs {
}

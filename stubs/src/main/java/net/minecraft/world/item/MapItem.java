// Stand-in for the game's MapItem.
package net.minecraft.world.item;

public class MapItem {
}

// Stand-in for the game's BlockItem.
package net.minecraft.world.item;

public class BlockItem {
}

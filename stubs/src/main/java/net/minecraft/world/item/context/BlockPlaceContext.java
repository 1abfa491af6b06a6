// Stand-in for the game's BlockPlaceContext.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}

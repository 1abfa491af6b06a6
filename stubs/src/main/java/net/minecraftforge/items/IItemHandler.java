// Stand-in for the game's IItemHandler.
package net.minecraftforge.items;

public interface IItemHandler {
}

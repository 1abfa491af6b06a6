// Stand-in for the game's ItemHandlerHelper.
package net.minecraftforge.items;

public class ItemHandlerHelper {
}

// Stand-in for the game's InventoryMenu.
package net.minecraft.world.inventory;

public class InventoryMenu {
}

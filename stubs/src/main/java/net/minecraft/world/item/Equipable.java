// Stand-in for the game's Equipable.
package net.minecraft.world.item;

public class Equipable {
}

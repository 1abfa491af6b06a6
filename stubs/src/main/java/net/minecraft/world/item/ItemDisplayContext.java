// Stand-in for the game's ItemDisplayContext.
package net.minecraft.world.item;

public class ItemDisplayContext {
}

// Stand-in for the game's UseOnContext.
package net.minecraft.world.item.context;

public class UseOnContext {
}

// Stand-in for the game's Fluid.
package net.minecraft.world.level.material;

/** The stand-in world has no fluids placed; the class exists for fluid tags. */
public abstract class Fluid {
}

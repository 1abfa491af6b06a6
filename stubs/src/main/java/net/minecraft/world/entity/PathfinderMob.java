// Stand-in for the game's PathfinderMob.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends Mob {
}

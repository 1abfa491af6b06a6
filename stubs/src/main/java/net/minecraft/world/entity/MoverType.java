// Stand-in for the game's MoverType.
package net.minecraft.world.entity;

/**
 * The game also has player, piston and shulker movers.
 */
public enum MoverType { SELF }

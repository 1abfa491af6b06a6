// Stand-in for the game's Pose.
package net.minecraft.world.entity;

/**
 * The game's enum has many more poses.
 */
public enum Pose { STANDING }

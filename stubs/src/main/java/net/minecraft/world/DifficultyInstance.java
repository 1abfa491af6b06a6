// Stand-in for the game's DifficultyInstance.
package net.minecraft.world;

/** How hard the world is at a place; the stand-in world has one difficulty. */
public class DifficultyInstance {
}

// Stand-in for the game's PathFinder.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}

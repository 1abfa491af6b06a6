// Stand-in for the game's Path.
package net.minecraft.world.level.pathfinder;

public class Path {
}

// Stand-in for the game's Node.
package net.minecraft.world.level.pathfinder;

public class Node {
}

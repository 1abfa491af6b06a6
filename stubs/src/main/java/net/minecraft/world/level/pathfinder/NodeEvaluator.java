// Stand-in for the game's NodeEvaluator.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
}

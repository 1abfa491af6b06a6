// Stand-in for the game's WalkNodeEvaluator.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator extends NodeEvaluator {
}

// Stand-in for the game's RandomLookAroundGoal.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends Goal {
}

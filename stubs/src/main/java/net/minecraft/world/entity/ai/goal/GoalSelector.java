// Stand-in for the game's GoalSelector.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}

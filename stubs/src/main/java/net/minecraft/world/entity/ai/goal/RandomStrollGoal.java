// Stand-in for the game's RandomStrollGoal.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends Goal {
}

// Stand-in for the game's FleeSunGoal.
package net.minecraft.world.entity.ai.goal;

public class FleeSunGoal extends Goal {
}

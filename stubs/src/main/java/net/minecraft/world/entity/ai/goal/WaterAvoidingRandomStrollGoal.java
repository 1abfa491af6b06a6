// Stand-in for the game's WaterAvoidingRandomStrollGoal.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
}

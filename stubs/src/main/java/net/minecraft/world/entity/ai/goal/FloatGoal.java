// Stand-in for the game's FloatGoal.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
}

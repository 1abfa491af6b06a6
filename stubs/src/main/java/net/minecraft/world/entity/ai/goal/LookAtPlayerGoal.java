// Stand-in for the game's LookAtPlayerGoal.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
}

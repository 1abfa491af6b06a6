// Stand-in for the game's BreakDoorGoal.
package net.minecraft.world.entity.ai.goal;

public class BreakDoorGoal extends Goal {
}

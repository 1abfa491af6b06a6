// Stand-in for the game's OpenDoorGoal.
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal extends Goal {
}

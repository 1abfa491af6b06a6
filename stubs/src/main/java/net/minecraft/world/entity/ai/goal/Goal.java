// Stand-in for the game's Goal.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}

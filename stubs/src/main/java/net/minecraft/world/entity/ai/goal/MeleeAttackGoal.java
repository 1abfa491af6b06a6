// Stand-in for the game's MeleeAttackGoal.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal extends Goal {
}

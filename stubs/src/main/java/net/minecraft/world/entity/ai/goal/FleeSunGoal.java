// Stand-in for the game's FleeSunGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

/** Mobs flee the sun only while burning, and nothing burns in the stand-in world. */
public class FleeSunGoal extends Goal {
    private final PathfinderMob mob;

    /**
     * Speed is ignored, as the goal never starts.
     */
    public FleeSunGoal(PathfinderMob mob, double speed) { this.mob = mob; }

    @Override
    public boolean m_8036_() { return false; }
}

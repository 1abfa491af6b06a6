// Stand-in for the game's WaterAvoidingRandomStrollGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

/** A random stroll; the stand-in world has no water to avoid. */
public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        // Strolls just like RandomStrollGoal here; the game's goal mostly picks spots on land.
        super(mob, speed);
    }
}

// Stand-in for the game's PanicGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;

/** After being hurt by a mob, runs to a random spot within 5 blocks. */
public class PanicGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    private double posX, posY, posZ;

    public PanicGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Only a last attacker starts it here; the game's goal also panics when the mob is on
        // fire.
        if (this.mob.m_21188_() == null) return false;
        RandomSource random = this.mob.m_217043_();
        this.posX = this.mob.m_20185_() + random.m_188503_(11) - 5;
        this.posY = this.mob.m_20186_();
        this.posZ = this.mob.m_20189_() + random.m_188503_(11) - 5;
        return true;
    }

    @Override
    public void m_8056_() { this.mob.m_21573_().moveTo(this.posX, this.posY, this.posZ, this.speedModifier); }

    @Override
    public boolean m_8045_() { return !this.mob.m_21573_().m_26571_(); }
}

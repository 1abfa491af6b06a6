// Stand-in for the game's RandomStrollGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;

/** Now and then (one chance in the interval each tick) walks to a random spot within 10 blocks, inside the home area. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected int interval = 120;
    private double wantedX, wantedY, wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    public void m_25746_(int interval) { this.interval = interval; }

    @Override
    public boolean m_8036_() {
        if (this.mob.m_21216_() >= 100) return false;
        if (this.mob.m_217043_().m_188503_(Math.max(1, this.interval)) != 0) return false;
        RandomSource random = this.mob.m_217043_();
        for (int i = 0; i < 10; i++) {
            // Keeps the mob's height and a ±10 square here; the game's goal draws a spot that may
            // also lie up to 7 blocks higher or lower.
            double x = this.mob.m_20185_() + random.m_188503_(21) - 10;
            double z = this.mob.m_20189_() + random.m_188503_(21) - 10;
            BlockPos pos = BlockPos.m_274561_(x, this.mob.m_20186_(), z);
            if (this.mob.m_21536_() && !this.mob.m_21444_(pos)) continue;
            this.wantedX = pos.m_123341_() + 0.5;
            this.wantedY = pos.m_123342_();
            this.wantedZ = pos.m_123343_() + 0.5;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_8045_() { return !this.mob.m_21573_().m_26571_(); }

    @Override
    public void m_8056_() { this.mob.m_21573_().moveTo(this.wantedX, this.wantedY, this.wantedZ, this.speedModifier); }

    @Override
    public void m_8041_() { this.mob.m_21573_().m_26573_(); }
}

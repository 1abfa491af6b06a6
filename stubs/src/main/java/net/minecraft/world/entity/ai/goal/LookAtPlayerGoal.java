// Stand-in for the game's LookAtPlayerGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Now and then (2% a tick) looks at the nearest entity of the class for 2 to 4 seconds. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected Entity lookAt;
    protected final float lookDistance;
    private int lookTime;
    protected final Class<? extends LivingEntity> lookAtType;

    /**
     * No probability or horizontal-only options; the game's class takes both.
     */
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        this.m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (this.mob.m_217043_().m_188501_() >= 0.02F) return false;
        if (this.mob.getTarget() != null) {
            this.lookAt = this.mob.getTarget();
            return true;
        }
        TargetingConditions conditions = TargetingConditions.nonCombat().m_26883_(this.lookDistance);
        this.lookAt = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : this.mob.m_9236_().m_45976_(this.lookAtType, this.mob.m_20191_().m_82377_(this.lookDistance, 3.0, this.lookDistance))) {
            if (!conditions.test(this.mob, e)) continue;
            double d = this.mob.m_20280_(e);
            if (d < best) { best = d; this.lookAt = e; }
        }
        return this.lookAt != null;
    }

    @Override
    public boolean m_8045_() {
        return this.lookAt != null && this.lookAt.m_6084_()
                && this.mob.m_20280_(this.lookAt) <= this.lookDistance * this.lookDistance && this.lookTime > 0;
    }

    @Override
    public void m_8056_() { this.lookTime = 40 + this.mob.m_217043_().m_188503_(40); }

    @Override
    public void m_8041_() { this.lookAt = null; }

    @Override
    public void m_8037_() {
        if (this.lookAt != null && this.lookAt.m_6084_()) {
            this.mob.m_21563_().m_24960_(this.lookAt, 10.0F, this.mob.m_8085_());
            this.lookTime--;
        }
    }
}

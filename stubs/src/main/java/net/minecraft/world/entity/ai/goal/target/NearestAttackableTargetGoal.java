// Stand-in for the game's NearestAttackableTargetGoal.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Now and then (one chance in the interval a tick) targets the nearest entity of the class that passes the conditions. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions f_26051_;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       Predicate<LivingEntity> selector) {
        // mustReach is dropped here; the game's goal hands it on to TargetGoal.
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
        this.f_26051_ = TargetingConditions.m_148352_().m_26883_(this.followDistance()).m_26888_(selector);
    }

    @Override
    public boolean m_8036_() {
        if (this.randomInterval > 0 && this.mob.m_217043_().m_188503_(this.randomInterval) != 0) return false;
        this.target = null;
        double range = this.followDistance();
        double best = Double.MAX_VALUE;
        for (T e : this.mob.m_9236_().m_45976_(this.targetType, this.mob.m_20191_().m_82377_(range, 4.0, range))) {
            if (!this.f_26051_.test(this.mob, e)) continue;
            double d = this.mob.m_20280_(e);
            if (d < best) { best = d; this.target = e; }
        }
        return this.target != null;
    }

    @Override
    public void m_8056_() {
        this.mob.m_6710_(this.target);
        this.targetMob = this.target;
    }
}

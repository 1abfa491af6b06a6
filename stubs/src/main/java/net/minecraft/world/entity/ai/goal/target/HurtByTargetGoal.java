// Stand-in for the game's HurtByTargetGoal.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Targets whoever hurt the mob last. */
public class HurtByTargetGoal extends TargetGoal {
    private int timestamp;

    /**
     * toIgnoreDamage is ignored here; the game's goal skips attackers of those classes.
     */
    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity attacker = this.mob.m_21188_();
        return attacker != null && this.mob.lastHurtByMobTimestamp() != this.timestamp
                && TargetingConditions.m_148352_().test(this.mob, attacker);
    }

    @Override
    public void m_8056_() {
        this.mob.m_6710_(this.mob.m_21188_());
        this.targetMob = this.mob.getTarget();
        this.timestamp = this.mob.lastHurtByMobTimestamp();
    }
}

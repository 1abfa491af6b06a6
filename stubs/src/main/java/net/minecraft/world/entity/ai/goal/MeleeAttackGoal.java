// Stand-in for the game's MeleeAttackGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

/** Chases the mob's target and hits it once a second when in reach. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speed;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity target = this.mob.getTarget();
        // Starts whenever the target is live and not exempt here; the game's goal checks only
        // every 20 ticks and needs a path or reach.
        return target != null && target.m_6084_() && !exempt(target);
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.mob.getTarget();
        if (target == null || !target.m_6084_() || exempt(target)) return false;
        if (!this.followingTargetEvenIfNotSeen && this.mob.m_21573_().m_26571_()) return false;
        return this.mob.m_21444_(target.m_20183_());
    }

    private static boolean exempt(LivingEntity target) {
        return target instanceof Player p && (p.m_7500_() || p.m_5833_());
    }

    @Override
    public void m_8056_() {
        this.mob.m_21573_().m_5624_(this.mob.getTarget(), this.speedModifier);
        this.ticksUntilNextPathRecalculation = 0;
        this.ticksUntilNextAttack = 0;
    }

    @Override
    public void m_8041_() {
        LivingEntity target = this.mob.getTarget();
        if (target != null && exempt(target)) this.mob.m_6710_(null);
        this.mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        LivingEntity target = this.mob.getTarget();
        if (target == null) return;
        this.mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        // The game's goal also needs sight of the target (unless followingTargetEvenIfNotSeen) and
        // waits longer between path updates when the target is far.
        if (--this.ticksUntilNextPathRecalculation <= 0) {
            this.ticksUntilNextPathRecalculation = 4 + this.mob.m_217043_().m_188503_(7);
            if (!this.mob.m_21573_().m_5624_(target, this.speedModifier)) this.ticksUntilNextPathRecalculation += 15;
        }
        this.ticksUntilNextAttack = Math.max(this.ticksUntilNextAttack - 1, 0);
        double reach = this.mob.m_20205_() * 2.0F * this.mob.m_20205_() * 2.0F + target.m_20205_();
        if (this.mob.m_20280_(target) <= reach && this.ticksUntilNextAttack <= 0) {
            this.ticksUntilNextAttack = 20;
            this.mob.f_20911_ = true;
            this.mob.doHurtTarget(target);
        }
    }
}

// Stand-in for the game's TargetGoal.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Keeps the mob's target while it lives and stays within the follow range. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    @Override
    public boolean m_8045_() {
        LivingEntity target = this.mob.getTarget();
        if (target == null) target = this.targetMob;
        if (target == null || !target.m_6084_()) return false;
        // mustSee is never read here; the game's goal also drops allies and targets that stay
        // unseen too long.
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        double range = this.followDistance();
        if (this.mob.m_20280_(target) > range * range) return false;
        this.mob.m_6710_(target);
        return true;
    }

    protected double followDistance() { return this.mob.m_21133_(Attributes.f_22277_); }

    @Override
    public void m_8056_() { }

    @Override
    public void m_8041_() {
        this.mob.m_6710_(null);
        this.targetMob = null;
    }
}

// Stand-in for the game's AvoidEntityGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.pathfinder.Path;

/** Runs 8 blocks straight away from the nearest entity of the class that passes the predicate. */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    private final Class<T> avoidClass;
    private final float maxDist;
    private final double walkSpeed;
    private final double sprintSpeed;
    private final Predicate<LivingEntity> avoidPredicate;
    protected T toAvoid;
    private Path path;

    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoidClass, float maxDist, double walkSpeed, double sprintSpeed,
                           Predicate<LivingEntity> avoidPredicate) {
        this.mob = mob;
        this.avoidClass = avoidClass;
        this.maxDist = maxDist;
        this.walkSpeed = walkSpeed;
        this.sprintSpeed = sprintSpeed;
        this.avoidPredicate = avoidPredicate;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        this.toAvoid = null;
        double best = Double.MAX_VALUE;
        for (T e : this.mob.m_9236_().m_45976_(this.avoidClass, this.mob.m_20191_().m_82377_(this.maxDist, 3.0, this.maxDist))) {
            // Only liveness and the predicate are checked; the game's combat targeting conditions
            // also need line of sight.
            if (e == this.mob || !e.m_6084_() || !this.avoidPredicate.test(e)) continue;
            double d = this.mob.m_20280_(e);
            if (d < best) { best = d; this.toAvoid = e; }
        }
        if (this.toAvoid == null) return false;
        double dx = this.mob.m_20185_() - this.toAvoid.m_20185_(), dz = this.mob.m_20189_() - this.toAvoid.m_20189_();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4) { dx = 1.0; len = 1.0; }
        // The game asks for a random position away from the threat rather than a fixed
        // straight-back point.
        BlockPos away = BlockPos.m_274561_(this.mob.m_20185_() + dx / len * 8.0, this.mob.m_20186_(), this.mob.m_20189_() + dz / len * 8.0);
        if (this.toAvoid.m_20275_(away.m_123341_() + 0.5, away.m_123342_(), away.m_123343_() + 0.5) < best) return false;
        this.path = this.mob.m_21573_().m_7864_(away, 0);
        return this.path != null;
    }

    @Override
    public boolean m_8045_() { return !this.mob.m_21573_().m_26571_(); }

    @Override
    public void m_8056_() { this.mob.m_21573_().m_26536_(this.path, this.walkSpeed); }

    @Override
    public void m_8041_() { this.toAvoid = null; }

    @Override
    public void m_8037_() {
        if (this.toAvoid != null) {
            this.mob.m_21573_().m_26517_(this.mob.m_20280_(this.toAvoid) < 49.0 ? this.sprintSpeed : this.walkSpeed);
        }
    }
}

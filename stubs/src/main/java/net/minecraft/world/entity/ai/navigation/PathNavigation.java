// Stand-in for the game's PathNavigation.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/** Walks the mob along a straight-line path (see PathFinder), node by node, through its MoveControl. */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level level;
    protected Path f_26496_;
    protected double speedModifier;
    protected NodeEvaluator f_26508_;
    private final PathFinder pathFinder;
    private int tick;
    private int lastProgressTick;
    private double lastX, lastZ;
    private boolean stuck;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.level = level;
        // At least 16 nodes here; the game's navigation uses the follow range times 16 with no
        // floor.
        this.pathFinder = this.m_5532_(Math.max(16, (int) Math.floor(mob.m_21133_(Attributes.f_22277_) * 16.0)));
    }

    protected abstract PathFinder m_5532_(int maxVisitedNodes);

    public void m_26517_(double speed) { this.speedModifier = speed; }

    public Path m_7864_(BlockPos pos, int accuracy) {
        return this.m_148222_(ImmutableSet.of(pos), 8, false, accuracy, (float) this.f_26494_.m_21133_(Attributes.f_22277_));
    }

    public Path createPath(Entity entity, int accuracy) {
        return this.m_148222_(ImmutableSet.of(entity.m_20183_()), 16, true, accuracy,
                (float) this.f_26494_.m_21133_(Attributes.f_22277_));
    }

    protected Path m_148222_(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || this.level == null) return null;
        // Here the sum is the path's range and offsetUpward is ignored; the game's navigation uses
        // followRange + regionOffset only to size the searched region.
        return this.pathFinder.findPath(this.level, this.f_26494_, targets, followRange + regionOffset, accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return this.m_26536_(this.m_7864_(BlockPos.m_274561_(x, y, z), 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return this.m_26536_(this.createPath(entity, 1), speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) {
            this.f_26496_ = null;
            return false;
        }
        this.f_26496_ = path;
        this.speedModifier = speed;
        this.stuck = false;
        this.lastProgressTick = this.tick;
        this.lastX = this.f_26494_.m_20185_();
        this.lastZ = this.f_26494_.m_20189_();
        return true;
    }

    public Path m_26570_() { return this.f_26496_; }

    public boolean m_26571_() { return this.f_26496_ == null || this.f_26496_.m_77392_(); }

    public void m_26573_() { this.f_26496_ = null; }

    public boolean m_26577_() { return this.stuck; }

    /** Plain helper (the mob's AI step): follows the path and hands the next node to the move control. */
    public void tick() {
        this.tick++;
        if (this.m_26571_()) return;
        this.m_7636_();
        if (this.m_26571_()) return;
        Node next = this.f_26496_.m_77375_(this.f_26496_.m_77399_());
        double half = (int) (this.f_26494_.m_20205_() + 1.0F) * 0.5;
        this.f_26494_.m_21566_().m_6849_(next.f_77271_ + half, next.f_77272_, next.f_77273_ + half, this.speedModifier);
        double mx = this.f_26494_.m_20185_() - this.lastX, mz = this.f_26494_.m_20189_() - this.lastZ;
        // Here any move over 0.1 block restarts a 100-tick clock; the game's navigation instead
        // checks every 100 ticks against a distance scaled by the mob's speed.
        if (mx * mx + mz * mz > 0.01) {
            this.lastProgressTick = this.tick;
            this.lastX = this.f_26494_.m_20185_();
            this.lastZ = this.f_26494_.m_20189_();
        } else if (this.tick - this.lastProgressTick > 100) {
            this.stuck = true;
            this.m_26573_();
        }
    }

    /** Steps past the next node once the mob stands on it (within a width-based reach). */
    protected void m_7636_() {
        Path path = this.f_26496_;
        if (path == null || path.m_77392_()) return;
        float width = this.f_26494_.m_20205_();
        double reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        double half = (int) (width + 1.0F) * 0.5;
        Node next = path.m_77375_(path.m_77399_());
        if (Math.abs(this.f_26494_.m_20185_() - (next.f_77271_ + half)) < reach
                && Math.abs(this.f_26494_.m_20189_() - (next.f_77273_ + half)) < reach
                && Math.abs(this.f_26494_.m_20186_() - next.f_77272_) < 1.0) {
            path.m_77374_();
        }
    }
}

package com.quadavik.legendarynpc.entity.ai;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

/**
 * A {@link GroundPathNavigation} for the NPC, with a broader A* search
 * (min visited nodes 512) over its own node evaluator.
 */
public class NpcPathNavigation extends GroundPathNavigation {
    private static final int MIN_VISITED_NODES = 512;

    public NpcPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected PathFinder m_5532_(int maxVisitedNodes) {
        // A new evaluator is made each time, so the navigation always uses this class's relaxed
        // rules.
        this.f_26508_ = new NpcNodeEvaluator();
        this.f_26508_.m_77351_(true);
        // Never fewer than 512 nodes, e.g. a request for 200 searches up to 512.
        return new PathFinder(this.f_26508_, Math.max(MIN_VISITED_NODES, maxVisitedNodes));
    }

    /**
     * Advances past the next node once the mob is within a width-based reach
     * of its center horizontally and less than a block off vertically, then
     * lets the vanilla logic continue.
     */
    @Override
    protected void m_7636_() {
        Path path = this.f_26496_;
        if (path != null && !path.m_77392_()) {
            BlockPos node = path.m_77400_();
            float width = this.f_26494_.m_20205_();
            // Offset to the node's center for the mob's width, and the
            // horizontal distance that counts as reaching it.
            double half = (int) (width + 1.0F) * 0.5D;
            // Width 0.6 gives 0.75 - 0.3 = 0.45; width 1.0 gives 0.5.
            double slack = width > 0.75F ? (double) (width / 2.0F) : 0.75F - width / 2.0F;
            if (Math.abs(this.f_26494_.m_20185_() - (node.m_123341_() + half)) <= slack
                    && Math.abs(this.f_26494_.m_20189_() - (node.m_123343_() + half)) <= slack
                    && Math.abs(this.f_26494_.m_20186_() - (double) node.m_123342_()) < 1.0D) {
                path.m_77374_();
                // A finished path skips the vanilla step.
                if (path.m_77392_()) return; // reached the end
            }
        }
        super.m_7636_();
    }

    /** Paths to {@code goal} within {@code followRange}. */
    public Path createRoutinePath(BlockPos goal, float followRange) {
        // followRange limits how far the search may reach.
        return this.m_148222_(ImmutableSet.of(goal), 8, false, 0, followRange);
    }
}

// Stand-in for the game's PathFinder.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

/** No real search: the path is the straight line to the nearest target, one node per block, following the ground. */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** Plain helper: the straight path toward the nearest target, cut at maxRange; it reaches when it ends within accuracy. */
    public Path findPath(BlockGetter level, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy) {
        BlockPos start = mob.m_20183_();
        BlockPos target = null;
        double best = Double.MAX_VALUE;
        for (BlockPos t : targets) {
            double d = dist(start, t);
            if (d < best) { best = d; target = t; }
        }
        if (target == null) return null;
        int dx = target.m_123341_() - start.m_123341_(), dz = target.m_123343_() - start.m_123343_();
        int steps = Math.max(Math.abs(dx), Math.abs(dz));
        List<Node> nodes = new ArrayList<>();
        nodes.add(new Node(start.m_123341_(), start.m_123342_(), start.m_123343_()));
        int y = start.m_123342_();
        boolean blocked = false;
        // maxVisitedNodes caps the nodes on the path itself, not the nodes searched as in the
        // game.
        for (int i = 1; i <= steps && nodes.size() < this.maxVisitedNodes; i++) {
            int x = start.m_123341_() + (int) Math.round(dx * (double) i / steps);
            int z = start.m_123343_() + (int) Math.round(dz * (double) i / steps);
            Integer ny = this.standY(level, mob, x, y, z);
            if (ny == null) { blocked = true; break; }
            Node n = new Node(x, ny, z);
            if (dist(n.m_77288_(), start) > maxRange) break;
            y = ny;
            nodes.add(n);
        }
        Node last = nodes.get(nodes.size() - 1);
        // Reach is judged only at the end of the straight line, so a wall anywhere on it fails the
        // path where the game would route around.
        boolean reached = !blocked && last.f_77271_ == target.m_123341_() && last.f_77273_ == target.m_123343_()
                && Math.abs(last.f_77272_ - target.m_123342_()) <= Math.max(1, accuracy)
                && this.nodeEvaluator.m_7209_(level, target.m_123341_(), target.m_123342_(), target.m_123343_(), mob) != BlockPathTypes.BLOCKED;
        return new Path(nodes, target, reached);
    }

    /** The height to stand at in the column near y: the same level, one step up or down to three down; null when walled off. */
    private Integer standY(BlockGetter level, Mob mob, int x, int y, int z) {
        BlockPathTypes here = this.nodeEvaluator.m_7209_(level, x, y, z, mob);
        if (here == BlockPathTypes.WALKABLE) return y;
        if (here == BlockPathTypes.BLOCKED) {
            return this.nodeEvaluator.m_7209_(level, x, y + 1, z, mob) != BlockPathTypes.BLOCKED ? y + 1 : null;
        }
        for (int down = 1; down <= 3; down++) {
            BlockPathTypes t = this.nodeEvaluator.m_7209_(level, x, y - down, z, mob);
            if (t == BlockPathTypes.WALKABLE) return y - down;
            if (t == BlockPathTypes.BLOCKED) return y - down + 1;
        }
        return y;
    }

    private static double dist(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_(), dy = a.m_123342_() - b.m_123342_(), dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

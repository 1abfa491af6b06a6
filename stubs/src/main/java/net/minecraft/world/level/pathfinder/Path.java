// Stand-in for the game's Path.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void m_77374_() { this.nextNodeIndex++; }

    public Node m_77375_(int index) { return this.nodes.get(index); }

    public boolean m_77392_() { return this.nextNodeIndex >= this.nodes.size(); }

    public int m_77398_() { return this.nodes.size(); }

    public int m_77399_() { return this.nextNodeIndex; }

    public BlockPos m_77400_() { return this.nodes.get(this.nextNodeIndex).m_77288_(); }

    public boolean m_77403_() { return this.reached; }

    /** Plain helper: the block the path was asked to reach. */
    public BlockPos target() { return this.target; }

    /**
     * Adds next index and reached flag; the game's string gives only the length.
     */
    @Override
    public String toString() { return "Path(length=" + this.nodes.size() + ", next=" + this.nextNodeIndex + ", reached=" + this.reached + ")"; }
}

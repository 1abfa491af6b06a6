// Stand-in for the game's WalkNodeEvaluator.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return m_77604_(level, new BlockPos.MutableBlockPos(x, y, z));
    }

    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        return this.m_8086_(level, x, y, z);
    }

    /** A cell with a colliding block is BLOCKED; an empty one over a colliding block is WALKABLE, else OPEN. */
    public static BlockPathTypes m_77604_(BlockGetter level, BlockPos.MutableBlockPos pos) {
        BlockPos at = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        if (solid(level, at)) return BlockPathTypes.BLOCKED;
        return solid(level, at.m_6630_(-1)) ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
    }

    /**
     * Any non-air block with a non-empty collision shape counts, so fences or fire get no type of
     * their own as they do in the game.
     */
    private static boolean solid(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state != null && !state.m_60795_() && !state.m_60812_(level, pos).m_83281_();
    }
}

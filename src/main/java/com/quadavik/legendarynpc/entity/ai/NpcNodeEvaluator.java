package com.quadavik.legendarynpc.entity.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A ground {@link WalkNodeEvaluator} that treats low blocks as walkable ground.
 *
 * <p>A cell classified as {@code BLOCKED} is reclassified as {@code WALKABLE}
 * when the block there has a non-empty collision shape whose top is no higher
 * than the mob's step height, capped at {@link #MAX_RELAXED_TOP}.</p>
 */
public class NpcNodeEvaluator extends WalkNodeEvaluator {
    /** Step height used when no mob is given. */
    private static final double DEFAULT_STEP = 0.6D;

    /** The highest collision-shape top (in blocks above the block's base) that is still relaxed. */
    private static final double MAX_RELAXED_TOP = 0.5D;

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        return relax(level, x, y, z, super.m_8086_(level, x, y, z), null);
    }

    @Override
    public BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob) {
        return relax(level, x, y, z, super.m_7209_(level, x, y, z, mob), mob);
    }

    /** Lowers a {@code BLOCKED} cell to {@code WALKABLE} when the block there is low enough. */
    private BlockPathTypes relax(BlockGetter level, int x, int y, int z, BlockPathTypes type, Mob mob) {
        // Only BLOCKED cells are changed; every other type passes through unchanged.
        if (type != BlockPathTypes.BLOCKED) return type;
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        // Air keeps its original type.
        if (state.m_60795_()) return type;
        VoxelShape shape = state.m_60812_(level, pos);
        // Blocks without collision keep their original type.
        if (shape.m_83281_()) return type;
        // Never above 0.5, e.g. step 0.6 gives 0.5, step 0.3 gives 0.3; with no mob it is 0.5.
        double safe = Math.min(MAX_RELAXED_TOP, mob != null ? mob.getStepHeight() : DEFAULT_STEP);
        // Only shapes no taller than the allowed step become walkable.
        double maxY = shape.m_83297_(Direction.Axis.Y);
        if (maxY > safe) return type;
        return BlockPathTypes.WALKABLE;
    }
}

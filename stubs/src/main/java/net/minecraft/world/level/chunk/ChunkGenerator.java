// Stand-in for the game's ChunkGenerator.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ChunkGenerator {
    /** The flat world has no structures: nothing is ever found. */
    public Found m_223037_(ServerLevel level, HolderSet<Structure> structures, BlockPos from, int radius,
                           boolean skipKnown) {
        return null;
    }

    /** A found structure: its position and the structure. */
    public static final class Found {
        private final BlockPos pos;
        private final Holder<Structure> structure;

        public Found(BlockPos pos, Holder<Structure> structure) {
            this.pos = pos;
            this.structure = structure;
        }

        public BlockPos getFirst() { return pos; }

    }
}

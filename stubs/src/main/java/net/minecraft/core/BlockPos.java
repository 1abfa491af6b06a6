// Stand-in for the game's BlockPos.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** The block containing the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Unpacks asLong(): x in the top 26 bits, z in the next 26, y in the low 12. */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    /** Squared distance from the block's centre to the point. */
    public double m_203193_(Vec3 p) {
        double dx = x + 0.5 - p.f_82479_, dy = y + 0.5 - p.f_82480_, dz = z + 0.5 - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }

    public BlockPos m_121945_(Direction d) { return m_7918_(d.stepX(), d.stepY(), d.stepZ()); }

    public BlockPos m_7949_() { return this; }

    /** Every position in the box between the corners, corners included. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        // Gives a list of separate positions, x varying fastest, then z, then y; the game's
        // version is lazy and reuses one mutable position, so callers there must copy each one.
        List<BlockPos> out = new ArrayList<>();
        for (int yy = Math.min(a.y, b.y); yy <= Math.max(a.y, b.y); yy++) {
            for (int zz = Math.min(a.z, b.z); zz <= Math.max(a.z, b.z); zz++) {
                for (int xx = Math.min(a.x, b.x); xx <= Math.max(a.x, b.x); xx++) out.add(new BlockPos(xx, yy, zz));
            }
        }
        return out;
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122190_(Vec3i v) {
            this.x = v.m_123341_();
            this.y = v.m_123342_();
            this.z = v.m_123343_();
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}

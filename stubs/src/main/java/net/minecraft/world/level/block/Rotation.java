// Stand-in for the game's Rotation.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    private static final Direction[] RING = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** Turns a horizontal direction; up and down stay. */
    public Direction m_55954_(Direction dir) {
        for (int i = 0; i < 4; i++) {
            if (RING[i] == dir) return RING[(i + ordinal()) % 4];
        }
        return dir;
    }
}

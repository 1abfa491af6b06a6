// Stand-in for the game's NodeEvaluator.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

public abstract class NodeEvaluator {
    protected boolean canPassDoors;
    protected boolean canOpenDoors;

    public void m_77351_(boolean canPassDoors) { this.canPassDoors = canPassDoors; }

    /** Plain helper: GroundPathNavigation's door setting. */
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);

    public abstract BlockPathTypes m_7209_(BlockGetter level, int x, int y, int z, Mob mob);
}

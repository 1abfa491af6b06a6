// Stand-in for the game's BreakDoorGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;

import net.minecraft.world.entity.Mob;

/** The stand-in world has no doors, so there is never a door to break. */
public class BreakDoorGoal extends Goal {
    private final Mob mob;

    /**
     * The difficulty predicate is ignored; the game checks it.
     */
    public BreakDoorGoal(Mob mob, Predicate<?> validDifficulties) { this.mob = mob; }

    @Override
    public boolean m_8036_() { return false; }
}

// Stand-in for the game's OpenDoorGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** The stand-in world has no doors, so there is never a door to open. */
public class OpenDoorGoal extends Goal {
    private final Mob mob;

    public OpenDoorGoal(Mob mob, boolean closeDoor) { this.mob = mob; }

    /**
     * Never starts here; the game's goal opens doors along the mob's path.
     */
    @Override
    public boolean m_8036_() { return false; }
}

// Stand-in for the game's JumpControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }

    public void m_24901_() { this.jump = true; }

    /** Plain helper (the mob's AI step): hands a pending jump to the mob. */
    public void tick() {
        this.mob.setJumping(this.jump);
        this.jump = false;
    }
}

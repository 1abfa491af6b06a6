// Stand-in for the game's BodyRotationControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }

    /** A walking mob's body faces where it walks; a standing one keeps its head within the head-turn limit. */
    public void m_8121_() {
        double dx = this.mob.m_20185_() - this.mob.f_19854_;
        double dz = this.mob.m_20189_() - this.mob.f_19856_;
        float limit = this.mob.m_8085_();
        if (dx * dx + dz * dz > 2.5E-7) {
            this.mob.f_20883_ = this.mob.m_146908_();
            float head = MoveControl.rotlerp(0.0F, this.mob.f_20885_ - this.mob.f_20883_, 360.0F);
            if (head > limit) this.mob.f_20885_ = this.mob.f_20883_ + limit;
            if (head < -limit) this.mob.f_20885_ = this.mob.f_20883_ - limit;
        } else {
            float head = MoveControl.rotlerp(0.0F, this.mob.f_20885_ - this.mob.f_20883_, 360.0F);
            if (head > limit) this.mob.f_20883_ = this.mob.f_20885_ - limit;
            if (head < -limit) this.mob.f_20883_ = this.mob.f_20885_ + limit;
        }
    }
}

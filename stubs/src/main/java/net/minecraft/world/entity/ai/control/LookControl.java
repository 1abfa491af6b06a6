// Stand-in for the game's LookControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private float yMaxRotSpeed, xMaxRotAngle;
    private int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        double y = entity instanceof LivingEntity ? entity.m_20186_() + entity.m_20192_() : entity.m_20186_() + entity.m_20206_() / 2.0;
        this.setLookAt(entity.m_20185_(), y, entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    /** Plain helper: look at a point, turning at most the given degrees a tick. */
    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    /** Plain helper (the mob's AI step): turns the head toward the wanted point, else back to the body. */
    public void tick() {
        if (this.lookAtCooldown > 0) {
            this.lookAtCooldown--;
            double dx = this.wantedX - this.mob.m_20185_();
            double dy = this.wantedY - (this.mob.m_20186_() + this.mob.m_20192_());
            double dz = this.wantedZ - this.mob.m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            if (horiz > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
                float pitch = (float) -(Math.atan2(dy, horiz) * 180.0 / Math.PI);
                this.mob.f_20885_ = MoveControl.rotlerp(this.mob.f_20885_, yaw, this.yMaxRotSpeed);
                this.mob.m_146926_(MoveControl.rotlerp(this.mob.m_146909_(), pitch, this.xMaxRotAngle));
            }
        } else {
            // The game sets pitch straight to zero at the start of each tick; here it eases back
            // only when idle.
            this.mob.m_146926_(MoveControl.rotlerp(this.mob.m_146909_(), 0.0F, 10.0F));
            this.mob.f_20885_ = MoveControl.rotlerp(this.mob.f_20885_, this.mob.f_20883_, 10.0F);
        }
        // Clamped every tick here; the game clamps the head to the body only while navigation
        // runs.
        float limit = this.mob.m_8085_();
        float delta = MoveControl.rotlerp(0.0F, this.mob.f_20885_ - this.mob.f_20883_, 360.0F);
        if (delta > limit) this.mob.f_20885_ = this.mob.f_20883_ + limit;
        if (delta < -limit) this.mob.f_20885_ = this.mob.f_20883_ - limit;
    }
}

// Stand-in for the game's MoveControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    /**
     * Only WAIT and MOVE_TO; the game also has STRAFE and JUMPING.
     */
    public enum Operation { WAIT, MOVE_TO }

    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double speedModifier;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.speedModifier = speed;
        this.f_24981_ = Operation.MOVE_TO;
    }

    /** Turns the mob to the wanted position and walks it there (never past it); jumps up blocks above its step. */
    public void m_8126_() {
        if (this.f_24981_ != Operation.MOVE_TO) {
            this.f_24974_.m_21564_(0.0F);
            return;
        }
        this.f_24981_ = Operation.WAIT;
        double dx = this.f_24975_ - this.f_24974_.m_20185_();
        double dy = this.f_24976_ - this.f_24974_.m_20186_();
        double dz = this.f_24977_ - this.f_24974_.m_20189_();
        double horiz = dx * dx + dz * dz;
        if (horiz + dy * dy < 2.5E-7 || horiz < 1.0E-8) {
            this.f_24974_.m_21564_(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        this.f_24974_.m_146922_(rotlerp(this.f_24974_.m_146908_(), yaw, 90.0F));
        double speed = this.speedModifier * this.f_24974_.m_21133_(Attributes.f_22279_);
        // The game sets the full speed without capping it at the remaining horizontal distance.
        this.f_24974_.m_21564_((float) Math.min(speed, Math.sqrt(horiz)));
        if (dy > this.f_24974_.getStepHeight() && horiz < Math.max(1.0F, this.f_24974_.m_20205_())) {
            this.f_24974_.m_21569_().m_24901_();
        }
    }

    protected static float rotlerp(float from, float to, float max) {
        float f = (to - from) % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        f = Math.max(-max, Math.min(max, f));
        float r = (from + f) % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }
}

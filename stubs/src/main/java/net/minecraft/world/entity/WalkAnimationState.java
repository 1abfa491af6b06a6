// Stand-in for the game's WalkAnimationState.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    /** Eases the speed toward the target and advances the limb position. */
    public void m_267566_(float target, float factor) {
        // The game first keeps the old speed for interpolation; this keeps none.
        this.speed += (target - this.speed) * factor;
        this.position += this.speed;
    }

    public void m_267771_(float speed) { this.speed = speed; }
}

// Stand-in for the game's Camera.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() { return position; }

    public Quaternionf m_253121_() { return rotation; }

    /** Puts the camera at the entity's eyes, looking its way. */
    public void setup(Entity entity) {
        position = entity.m_20299_(1.0F);
        rotation.rotationYXZ((float) Math.PI - entity.m_146908_() * ((float) Math.PI / 180F),
                -entity.m_146909_() * ((float) Math.PI / 180F), 0.0F);
    }
}

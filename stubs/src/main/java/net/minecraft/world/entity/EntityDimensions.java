// Stand-in for the game's EntityDimensions.
package net.minecraft.world.entity;

public class EntityDimensions {
    public final float width;
    public final float height;

    /**
     * Lacks the game's fixed-size flag.
     */
    public EntityDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height); }
}

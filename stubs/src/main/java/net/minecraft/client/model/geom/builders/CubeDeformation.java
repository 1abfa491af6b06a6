// Stand-in for the game's CubeDeformation.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    /**
     * A single grow value for all three axes, where the game keeps one per axis.
     */
    private final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}

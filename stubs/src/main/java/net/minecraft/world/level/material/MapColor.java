// Stand-in for the game's MapColor.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor f_283832_ = new MapColor(13, 0x8F7748);

    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }
}

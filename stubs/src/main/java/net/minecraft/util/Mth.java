// Stand-in for the game's Mth.
package net.minecraft.util;

public class Mth {
    /**
     * Exact Math.sin; the game uses a lookup table, so values differ slightly.
     */
    public static float m_14031_(float x) { return (float) Math.sin(x); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** Degrees into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    /** HSV (each 0..1) to packed RGB. */
    public static int m_14169_(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        // The game throws outside buckets 0 to 5; here negatives wrap.
        switch (h < 0 ? h + 6 : h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
    }

    private static int clamp255(float c) { return Math.max(0, Math.min(255, (int) (c * 255.0F))); }
}

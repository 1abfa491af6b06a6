// Stand-in for the game's RenderSystem.
package com.mojang.blaze3d.systems;

/** Nothing is drawn, so these do nothing. */
public class RenderSystem {
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}

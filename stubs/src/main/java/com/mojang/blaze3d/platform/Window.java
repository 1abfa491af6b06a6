// Stand-in for the game's Window.
package com.mojang.blaze3d.platform;

public class Window {
    /** A 1920 x 1080 window; the GUI scale (the game's option, 4 by default) gives 480 x 270 GUI pixels. */
    public static final int WIDTH = 1920, HEIGHT = 1080;
    private double scale = 4.0;

    public long m_85439_() { return 1L; }

    public int m_85443_() { return WIDTH; }

    public int m_85444_() { return HEIGHT; }

    public int m_85445_() { return (int) Math.ceil(WIDTH / scale); }

    public int m_85446_() { return (int) Math.ceil(HEIGHT / scale); }

    public double m_85449_() { return scale; }

    /** The GUI scale option (1 to 4). */
    public void setGuiScale(int scale) { this.scale = scale; }
}

// Stand-in for the game's Window.
package com.mojang.blaze3d.platform;

public class Window {
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;
    public static final double SCALE = 4.0;

    public long m_85439_() { return 1L; }

    public int m_85443_() { return (int) (GUI_WIDTH * SCALE); }

    public int m_85444_() { return (int) (GUI_HEIGHT * SCALE); }

    public int m_85445_() { return GUI_WIDTH; }

    public int m_85446_() { return GUI_HEIGHT; }

    public double m_85449_() { return SCALE; }
}

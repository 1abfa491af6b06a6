// Stand-in for the game's SharedConstants.
package net.minecraft;

public class SharedConstants {
    /** Whether a typed character may go into chat or a text box. */
    public static boolean m_136188_(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }
}

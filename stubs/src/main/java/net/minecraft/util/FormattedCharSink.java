// Stand-in for the game's FormattedCharSink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point with its style; false stops the visit. */
    boolean m_6411_(int index, Style style, int codePoint);
}

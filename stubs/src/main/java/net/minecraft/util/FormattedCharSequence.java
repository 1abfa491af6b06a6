// Stand-in for the game's FormattedCharSequence.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled text visited one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean m_13731_(FormattedCharSink sink);

    /** The text's code points, each with the given style. */
    static FormattedCharSequence of(String text, Style style) {
        return sink -> {
            int i = 0;
            while (i < text.length()) {
                int cp = text.codePointAt(i);
                if (!sink.m_6411_(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence p : copy) if (!p.m_13731_(sink)) return false;
            return true;
        };
    }

    /** The plain text, styles dropped. */
    default String plainText() {
        StringBuilder sb = new StringBuilder();
        m_13731_((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}

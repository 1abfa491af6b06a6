// Stand-in for the game's FormattedCharSequence.
package net.minecraft.util;

/** Styled text visited one code point at a time. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    boolean m_13731_(FormattedCharSink sink);
}

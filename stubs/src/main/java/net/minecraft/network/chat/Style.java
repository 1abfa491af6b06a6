// Stand-in for the game's Style.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style; a null part is inherited from the parent. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    /**
     * Unlike the game's Style, there is no hover event, insertion text or font.
     */
    private final ClickEvent clickEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
    }

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent); }
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); }
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent); }
    public Style m_131155_(Boolean i) { return new Style(color, bold, i, underlined, strikethrough, obfuscated, clickEvent); }
    public Style m_178522_(boolean s) { return new Style(color, bold, italic, underlined, s, obfuscated, clickEvent); }
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e); }

    /** Layers a formatting code on: a colour replaces the colour, a format switches it on, reset clears all. */
    public Style m_131164_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent);
            case RESET: return f_131099_;
            default: return m_131148_(TextColor.m_131266_(f.getColor()));
        }
    }

    /** This style with unset parts taken from the parent. */
    public Style inherit(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
                && java.util.Objects.equals(strikethrough, s.strikethrough)
                && java.util.Objects.equals(obfuscated, s.obfuscated) && java.util.Objects.equals(clickEvent, s.clickEvent);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent); }
}

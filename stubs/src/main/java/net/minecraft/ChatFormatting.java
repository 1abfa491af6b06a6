// Stand-in for the game's ChatFormatting.
package net.minecraft;

import java.util.regex.Pattern;

/** The legacy formatting codes: 16 colours (ids 0-15), five formats and reset. */
public enum ChatFormatting {
    BLACK('0', 0x000000), DARK_BLUE('1', 0x0000AA), DARK_GREEN('2', 0x00AA00), DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000), DARK_PURPLE('5', 0xAA00AA), GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), BLUE('9', 0x5555FF), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), LIGHT_PURPLE('d', 0xFF55FF), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    private static final Pattern STRIP = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The formatting for a code character (either case), or null. */
    public static ChatFormatting m_126645_(char c) {
        char l = Character.toLowerCase(c);
        for (ChatFormatting f : values()) if (f.code == l) return f;
        return null;
    }

    /** The colour with id 0-15 (reset for a negative id), or null. */
    public static ChatFormatting m_126647_(int id) {
        if (id < 0) return RESET;
        return id < 16 ? values()[id] : null;
    }

    /** The text without any § codes; null stays null. */
    public static String m_126649_(String text) {
        return text == null ? null : STRIP.matcher(text).replaceAll("");
    }

    public char m_178510_() { return code; }

    /** Lower-case name, e.g. "dark_red". */
    public String m_126666_() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** RGB of a colour, null for formats and reset. */
    public Integer getColor() { return color; }

    @Override
    public String toString() { return "\u00a7" + code; }
}

// Stand-in for the game's StringTag.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    @Override public byte getId() { return 8; }
    @Override public Tag m_6426_() { return this; }
    @Override public String m_7916_() { return value; }
    @Override public void write(StringBuilder sb) { quote(sb, value); }
    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }

    /** Quotes with " unless the text holds a " and no ', escaping \ and the quote. */
    public static void quote(StringBuilder sb, String s) {
        // The game instead picks by the first quote character it meets, so text holding both kinds
        // can come out quoted differently.
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        sb.append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == q) sb.append('\\');
            sb.append(c);
        }
        sb.append(q);
    }
}

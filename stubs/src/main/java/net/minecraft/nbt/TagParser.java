// Stand-in for the game's TagParser.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    /** Parses SNBT text that must be one compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skip();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String msg) {
        return new CommandSyntaxException(msg + " at position " + pos + ": " + s.substring(0, Math.min(pos, s.length())) + "<--[HERE]");
    }

    private void skip() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private boolean peek(char c) { skip(); return pos < s.length() && s.charAt(pos) == c; }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean plain(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String tok = unquoted();
        if (tok.isEmpty()) throw error("Expected value");
        return typed(tok);
    }

    private String unquoted() {
        skip();
        int start = pos;
        while (pos < s.length() && plain(s.charAt(pos))) pos++;
        return s.substring(start, pos);
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\') {
                if (pos >= s.length()) break;
                char n = s.charAt(pos++);
                if (n != '\\' && n != q) throw error("Invalid escape sequence '\\" + n + "'");
                sb.append(n);
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String key() throws CommandSyntaxException {
        skip();
        // A quoted empty key is accepted here, while the game's parser rejects any empty key.
        if (pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) return quoted();
        String k = unquoted();
        if (k.isEmpty()) throw error("Expected key");
        return k;
    }

    private static Tag typed(String t) {
        try {
            if (FLOAT.matcher(t).matches()) return FloatTag.valueOf(Float.parseFloat(t.substring(0, t.length() - 1)));
            if (BYTE.matcher(t).matches()) return ByteTag.valueOf(Byte.parseByte(t.substring(0, t.length() - 1)));
            if (LONG.matcher(t).matches()) return LongTag.valueOf(Long.parseLong(t.substring(0, t.length() - 1)));
            if (SHORT.matcher(t).matches()) return ShortTag.valueOf(Short.parseShort(t.substring(0, t.length() - 1)));
            if (INT.matcher(t).matches()) return IntTag.valueOf(Integer.parseInt(t));
            if (DOUBLE.matcher(t).matches()) return DoubleTag.valueOf(Double.parseDouble(t.substring(0, t.length() - 1)));
            if (DOUBLE_PLAIN.matcher(t).matches()) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        if (t.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (t.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.m_129297_(t);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek('}')) { pos++; return tag; }
        while (true) {
            String k = key();
            expect(':');
            tag.m_128365_(k, value());
            // After a comma this always expects another entry, so a trailing comma before the
            // closing bracket fails here and in lists and arrays; the game's parser accepts it.
            if (peek(',')) { pos++; continue; }
            expect('}');
            return tag;
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        skip();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) return array(s.charAt(pos));
        ListTag list = new ListTag();
        if (peek(']')) { pos++; return list; }
        while (true) {
            int at = pos;
            Tag v = value();
            if (!list.isEmpty() && v.getId() != list.elementType()) { pos = at; throw error("Can't insert a tag of another type into the list"); }
            list.add(v);
            if (peek(',')) { pos++; continue; }
            expect(']');
            return list;
        }
    }

    private Tag array(char kind) throws CommandSyntaxException {
        pos += 2;
        List<Number> values = new ArrayList<>();
        if (!peek(']')) {
            while (true) {
                // Any number is taken and narrowed, so [B;300] stores the byte 44. The game
                // requires each element to be of the array's own type (1b in B;, plain ints in I;,
                // 1L in L;) and rejects others.
                if (!(value() instanceof NumericTag n)) throw error("Expected a number in the array");
                values.add(n.getAsNumber());
                if (peek(',')) { pos++; continue; }
                break;
            }
        }
        expect(']');
        int n = values.size();
        if (kind == 'B') { byte[] a = new byte[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue(); return new ByteArrayTag(a); }
        if (kind == 'I') { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).intValue(); return new IntArrayTag(a); }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = values.get(i).longValue();
        return new LongArrayTag(a);
    }
}

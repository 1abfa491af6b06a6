/*
 * Reads loosely typed dialog arguments and converts colour codes, keeping no state of its own.
 * Each reader turns a null map, a missing key or a value of the wrong type into the caller's
 * default, so callers need not check the map first. compare and colors work on plain values
 * instead of maps.
 */
package com.quadavik.legendarynpc.dialog;

import java.util.Map;

/**
 * Typed reads of the raw Gson maps that hold dialog conditions and actions.
 *
 * <p>Gson hands every JSON number over as a Double, and the editor stores some numbers and
 * booleans as strings, so each reader accepts both forms and falls back to its default.
 */
public final class DialogArgs {

    /** The legacy format codes: colours 0-9 a-f, then k-o and r. */
    private static final String FORMAT_CODES = "0123456789abcdefklmnor";

    private DialogArgs() {}

    /** The value as text; whole numbers print without ".0" (2.0 gives "2"). Missing or null gives def. */
    public static String str(Map<?, ?> args, String key, String def) {
        Object v = args == null ? null : args.get(key);
        if (v == null) return def;
        if (v instanceof Number n) {
            double d = n.doubleValue();
            // The infinity check keeps Infinity from printing as the largest long. NaN fails the
            // rint comparison and falls through to "NaN"; 2.5 prints "2.5". A Boolean true gives
            // "true" through valueOf.
            if (d == Math.rint(d) && !Double.isInfinite(d)) return Long.toString((long) d);
            return n.toString();
        }
        return String.valueOf(v);
    }

    /** The value as an int (decimals are cut); a missing or unreadable value gives def. */
    public static int integer(Map<?, ?> args, String key, int def) {
        Object v = args == null ? null : args.get(key);
        // A Double is cut toward zero: 2.9 gives 2 and -2.9 gives -2.
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s) {
            try {
                // Strings go through Double first, so "3.7" gives 3 instead of failing as it would
                // with Integer.parseInt. Booleans and other types give def.
                return (int) Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    /** The value as a double; a missing or unreadable value gives def. */
    public static double dbl(Map<?, ?> args, String key, double def) {
        Object v = args == null ? null : args.get(key);
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try {
                // The string is trimmed first, so " 1.5 " gives 1.5; "NaN" and "Infinity" are read
                // as those values.
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    /** A Boolean, or the strings "true" / "false" in any case; anything else gives def. */
    public static boolean bool(Map<?, ?> args, String key, boolean def) {
        Object v = args == null ? null : args.get(key);
        // Numbers are not read as booleans, so 1 or 0 gives def.
        if (v instanceof Boolean b) return b;
        if (v instanceof String s) {
            String t = s.trim();
            if (t.equalsIgnoreCase("true")) return true;
            if (t.equalsIgnoreCase("false")) return false;
        }
        return def;
    }

    /**
     * Compares actual with expected: at_most / {@code <=}, exactly / {@code ==}, {@code >},
     * {@code <}; at_least / {@code >=} and any unknown operator mean actual >= expected.
     */
    public static boolean compare(String op, int actual, int expected) {
        // Handled before the switch, which would throw on a null string; null means at least.
        if (op == null) return actual >= expected;
        // Examples: ("at_most", 3, 5) is true, while ("ge", 3, 5) falls to the default and is
        // false.
        return switch (op) {
            case "at_most", "<=" -> actual <= expected;
            case "exactly", "==" -> actual == expected;
            case ">" -> actual > expected;
            case "<" -> actual < expected;
            default -> actual >= expected;
        };
    }

    /**
     * Turns {@code &} colour codes into § codes ("&6Gold" gives "§6Gold"). An {@code &} not
     * followed by a format code stays as it is; null gives "".
     */
    public static String colors(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The code letter is matched in either case and written lower case: "&LBold &x" gives
            // "§lBold &x", and a lone "&" at the very end stays.
            if (c == '&' && i + 1 < text.length()
                    && FORMAT_CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                // Pre-incrementing i consumes the code letter, so the loop does not copy it a
                // second time.
                out.append('\u00a7').append(Character.toLowerCase(text.charAt(++i)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}

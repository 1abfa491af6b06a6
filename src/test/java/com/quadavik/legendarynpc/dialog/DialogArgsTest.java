/*
 * Checks how DialogArgs reads loosely typed values out of Gson maps, where a number may arrive as
 * a Double or as a string. It also checks the compare and colors helpers. Each reader falls back
 * to the given default when the map is null, the key is missing or the value cannot be read.
 */
package com.quadavik.legendarynpc.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The typed reads of Gson maps that every condition and action goes through. */
class DialogArgsTest {

    // Gson hands numbers over as Double; the editor stores some numbers and booleans as strings.
    private static final Map<String, Object> ARGS = Map.of(
            "whole", 2.0, "frac", 2.5, "text", " 7.9 ", "bad", "x7", "yes", true, "upper", "TRUE", "no", " false ");

    @Test
    void readersAcceptNumbersAndStringsAndFallBack() {
        // A whole Double is written without its ".0", so 2.0 reads as "2".
        assertEquals("2", DialogArgs.str(ARGS, "whole", "d"));
        assertEquals("2.5", DialogArgs.str(ARGS, "frac", "d"));
        // Strings come back untrimmed; trimming only shows up in the numeric and boolean readers
        // below.
        assertEquals(" 7.9 ", DialogArgs.str(ARGS, "text", "d"));
        assertNull(DialogArgs.str(ARGS, "missing", null));
        assertEquals("d", DialogArgs.str(null, "whole", "d"));

        // Fractions are cut toward zero: 2.5 gives 2, and " 7.9 " is trimmed, parsed and cut to 7.
        assertEquals(2, DialogArgs.integer(ARGS, "frac", 9));
        assertEquals(7, DialogArgs.integer(ARGS, "text", 9));
        assertEquals(9, DialogArgs.integer(ARGS, "bad", 9));
        // A Boolean is not read as a number, so it falls back to 9 like the unparsable "x7".
        assertEquals(9, DialogArgs.integer(ARGS, "yes", 9));
        assertEquals(9, DialogArgs.integer(ARGS, "missing", 9));

        assertEquals(2.5, DialogArgs.dbl(ARGS, "frac", 9));
        assertEquals(7.9, DialogArgs.dbl(ARGS, "text", 9));
        assertEquals(9.0, DialogArgs.dbl(ARGS, "bad", 9));
        assertEquals(9.0, DialogArgs.dbl(ARGS, "missing", 9));

        assertTrue(DialogArgs.bool(ARGS, "yes", false));
        // Strings match without regard to case or surrounding spaces; a non-boolean string or a
        // number keeps the default instead of reading as false.
        assertTrue(DialogArgs.bool(ARGS, "upper", false));
        assertFalse(DialogArgs.bool(ARGS, "no", true));
        assertTrue(DialogArgs.bool(ARGS, "bad", true));
        assertTrue(DialogArgs.bool(ARGS, "whole", true));
        assertFalse(DialogArgs.bool(null, "yes", false));
    }

    /**
     * A null or unrecognised operator still passes on equal values, while each named one rejects
     * its row: at_most 4 against 3, exactly 4 against 3, and > and < on 3 against 3.
     */
    @ParameterizedTest(name = "{0}: {1} vs {2} -> {3}")
    @CsvSource(nullValues = "null", value = {
            "null, 3, 3, true", "at_most, 4, 3, false", "exactly, 4, 3, false", ">, 3, 3, false", "<, 3, 3, false",
            "unknown, 3, 3, true"})
    void compareHonoursEachOperator(String op, int actual, int expected, boolean result) {
        assertEquals(result, DialogArgs.compare(op, actual, expected));
    }

    /**
     * Only an ampersand followed by a format code becomes a section sign, lowercased as &L shows;
     * &z, a trailing & and "Tom & Jerry" stay, and null gives "".
     */
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource(nullValues = "null", value = {
            "&6Gold &Lbold &rplain, §6Gold §lbold §rplain",
            "Tom & Jerry &z, Tom & Jerry &z",
            "ends with &, ends with &",
            "null, EMPTY"})
    void colorsTurnsFormatCodesOnly(String in, String out) {
        // EMPTY is turned into "" here, because null input must yield the empty string.
        assertEquals(out.equals("EMPTY") ? "" : out, DialogArgs.colors(in));
    }
}

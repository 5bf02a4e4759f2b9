/*
 * Checks StringSlice search, subslicing and comparison on a slice inside a larger string,
 * FileLines line-start indexing across the three kinds of line break, and the ValidateUtil
 * replacements.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class TextTest {
    @Test
    void stringSliceSearch() {
        // The slice covers indices 2 to 13 of the backing string, and every index it returns is
        // relative to the slice start, so the first 'o' is at 4 rather than 6.
        StringSlice slice = new StringSlice("xxhello worldxx", 2, 13);
        assertEquals("hello world", slice.toString());
        assertEquals(4, slice.indexOf('o'));
        assertEquals(7, slice.lastIndexOf('o'));
        // The 'x' characters exist only outside the slice bounds, so nothing is found.
        assertEquals(-1, slice.indexOf('x'));
        assertEquals(6, slice.indexOf("wor"));
        // Searching backward from index 2 finds "el" starting at 1.
        assertEquals(1, slice.lastIndexOf("el", 2));
        assertEquals(9, slice.lastIndexOf("l"));
        // "worldx" occurs in the backing string but runs past the slice end, so it is not found.
        assertEquals(-1, slice.indexOf("worldx"));
        assertTrue(slice.startsWith("hello"));
        assertTrue(slice.startsWith(new StringSlice("hello")));
        // the prefix lies in the main string but runs past the slice
        assertFalse(slice.startsWith("hello worldx"));
        assertTrue(slice.endsWith("world"));
        assertFalse(slice.endsWith("worldx"));
    }

    @Test
    void stringSliceSubsliceCompareEquals() {
        StringSlice slice = new StringSlice("xxhello worldxx", 2, 13);
        assertEquals("world", slice.subslice(6).toString());
        assertEquals("lo", slice.subslice(3, 5).toString());
        // 11 equals the slice length and gives an empty slice; 12 is past the end and throws.
        assertTrue(slice.subslice(11).isEmpty());
        assertThrows(StringIndexOutOfBoundsException.class, () -> slice.subslice(12));
        assertThrows(StringIndexOutOfBoundsException.class, () -> slice.subslice(3, 2));
        assertThrows(StringIndexOutOfBoundsException.class, () -> slice.subslice(0, 12));
        // "hello world" sorts after its prefix "hello", and before "help" because 'l' < 'p'.
        assertTrue(slice.compareTo(new StringSlice("hello")) > 0);
        assertTrue(slice.compareTo(new StringSlice("help")) < 0);
        assertEquals(0, slice.compareTo(new StringSlice("hello world")));
        // equals accepts a plain String with the same characters.
        assertTrue(slice.equals("hello world"));
        assertEquals(new StringSlice("hello world").hashCode(), slice.hashCode());
    }

    @Test
    void fileLinesBreaks() {
        FileLines lines = new FileLines("a\nb\r\nc\rd\r");
        // Line starts: 0, 2 after "\n", 5 after "\r\n" at 3–4, 7 after "\r" at 6; the trailing
        // "\r" at 8 adds no start.
        assertArrayEquals(new int[] {0, 2, 5, 7}, lines.getLines());
        assertEquals(Pair.of(2, 1), lines.getLinePos(6));
        assertEquals(1, lines.getLineNumber(3));
        assertEquals(6, lines.getOffset(2, 1));
        assertEquals(9, lines.getOffset(7, 0));
        assertEquals(0, lines.getOffset(-1, 3));
    }

    @Test
    void validateUtil() {
        assertEquals("_b_c", ValidateUtil.xssReplace("<b>c"));
        // NFKC turns the full-width '＜' into '<' first
        assertEquals("_x", ValidateUtil.xssReplace("＜x"));
        assertEquals("", ValidateUtil.xssReplace(null));
        // "a.b" is matched literally: "xa.by" becomes "x_y" while "axb" stays unchanged.
        assertEquals("x_y", ValidateUtil.regexReplace("a.b", "xa.by"));
        assertEquals("axb", ValidateUtil.regexReplace("a.b", "axb"));
        // The quote is escaped with a backslash and the newline becomes the two characters
        // backslash and n.
        assertEquals("a\"b\\n", ValidateUtil.jsonInjection("a\"b\n"));
    }
}

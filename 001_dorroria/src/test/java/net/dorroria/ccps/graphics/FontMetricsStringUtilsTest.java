/*
 * Checks line wrapping with stub metrics in which every character is 10 px wide.
 */
package net.dorroria.ccps.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FontMetricsStringUtilsTest {

    /** Every character 10 px wide. */
    private static final FontMetrics FM = new FontMetrics(new Font(Font.MONOSPACED, Font.PLAIN, 10)) {
        @Override
        public int stringWidth(String str) {
            return str.length() * 10;
        }
    };

    @Test
    void wrapsAtWordsAndNewlinesAndCutsOverlongWords() {
        // A width of 70 fits exactly seven characters, so "aaa bbb" stays together.
        assertEquals(Arrays.asList("aaa bbb", "ccc"), FontMetricsStringUtils.wrap("aaa bbb ccc", FM, 70));
        assertEquals(Arrays.asList("one", "two three"), FontMetricsStringUtils.wrap("one\ntwo three", FM, 90));
        // The word "abcdefghij" is wider than 40, so it is cut into four-character pieces, and the
        // rest "ij" shares a line with " x".
        assertEquals(Arrays.asList("abcd", "efgh", "ij x"), FontMetricsStringUtils.wrap("abcdefghij x", FM, 40));
    }
}

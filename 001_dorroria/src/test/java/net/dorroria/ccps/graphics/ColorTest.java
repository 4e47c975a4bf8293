/*
 * Checks that Color turns style colour strings into ARGB ints and that channel splitting, joining
 * and hex formatting round-trip.
 */
package net.dorroria.ccps.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ColorTest {

    @Test
    void styleColourStringsParseToArgb() {
        assertEquals(0xFFFF0000, Color.parseColor("#FF0000"));
        // Eight hex digits carry alpha first.
        assertEquals(0x80336699, Color.parseColor("#80336699"));
        // The short form doubles each digit, so f08 becomes FF0088 with full alpha.
        assertEquals(0xFFFF0088, Color.parseColor("#f08"));
        assertEquals(0xFF0A141E, Color.parseColor("rgb(10, 20, 30)"));
        // Alpha 0.5 becomes 0x80 (0.5 × 255 = 127.5, read as 128).
        assertEquals(0x800A141E, Color.parseColor("rgba(10,20,30,0.5)"));
        assertEquals(0xFF00FFFF, Color.parseColor("Cyan"));
        // Five hex digits fit neither the short nor the long form.
        assertThrows(IllegalArgumentException.class, () -> Color.parseColor("#12345"));
        assertThrows(IllegalArgumentException.class, () -> Color.parseColor("nocolour"));
    }

    @Test
    void channelsSplitAndJoinWithoutSignProblems() {
        // Alpha 0x80 sets the int's top bit, making it negative; alpha() must still return 0x80.
        int c = Color.argb(0x80, 0xFF, 0x33, 0x01);
        assertEquals(0x80, Color.alpha(c));
        assertEquals(0xFF, Color.red(c));
        assertEquals(0x33, Color.green(c));
        assertEquals(0x01, Color.blue(c));
        // rgb sets alpha to 255.
        assertEquals(255, Color.alpha(Color.rgb(1, 2, 3)));

        // The hex string reads back to the same colour, as the map background and the MapBox
        // interpolation rely on.
        assertEquals("#80FF3301", Color.getHexColorString(c));
        assertEquals(c, Color.parseColor(Color.getHexColorString(c)));
        // JavaFX gets RGBA order.
        assertEquals("#FF000080", JavaGuiColorConverter.convertARGBtoRGBA(0x80FF0000));
    }
}

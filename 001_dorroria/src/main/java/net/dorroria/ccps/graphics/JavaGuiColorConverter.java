package net.dorroria.ccps.graphics;

public class JavaGuiColorConverter {
    public static javafx.scene.paint.Paint convertColorStringToPaint(String color) {
        // Unparseable input, including any Throwable, falls back to opaque black.
        int argb = 0xff000000; // Black

        try {
            argb = Color.parseColor(color);
        } catch (Throwable e) {
            // Do nothing - use black
        }

        return javafx.scene.paint.Paint.valueOf(convertARGBtoRGBA(argb));
    }
    
    /**
     * Use this method to convert ARGB color integers to RGBA.
     * @param argb the color in ARGB order
     * @return the color as an RGBA hex string
     */
    public static String convertARGBtoRGBA(int argb) {
        long argbLon = Integer.toUnsignedLong(argb);
        // The unsigned long avoids sign extension, so 0x80FF0000 becomes 0xFF000080.
        long rgba = (((argbLon & 0xFF000000) ) >> 24) | ((argbLon & 0xFFFFFF) << 8);
        return Color.getHexColorString((int)rgba); // Ignore sign, as all 32 bits are used
    }
}

/*
 * Converts between packed ARGB ints and their channels, strings and names. The channel getters and
 * argb/rgb shift bytes in and out of the layout alpha<<24 | red<<16 | green<<8 | blue. parseColor
 * tries hex first, then the rgb()/rgba() form, then the NAMED table, and getHexColorString writes
 * a form that parseColor reads back.
 */
package net.dorroria.ccps.graphics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Colours as ARGB ints (alpha in the top byte), with the helpers of Android's Color class.
 */
public final class Color {

    /**
     * Keys are lower case because parseColor lowercases its input before the lookup. Several names
     * share a value, e.g. gray and grey.
     */
    private static final Map<String, Integer> NAMED = new HashMap<>();

    static {
        NAMED.put("black", 0xFF000000);
        NAMED.put("darkgray", 0xFF444444);
        NAMED.put("darkgrey", 0xFF444444);
        NAMED.put("gray", 0xFF888888);
        NAMED.put("grey", 0xFF888888);
        NAMED.put("lightgray", 0xFFCCCCCC);
        NAMED.put("lightgrey", 0xFFCCCCCC);
        NAMED.put("white", 0xFFFFFFFF);
        NAMED.put("red", 0xFFFF0000);
        NAMED.put("green", 0xFF00FF00);
        NAMED.put("blue", 0xFF0000FF);
        NAMED.put("yellow", 0xFFFFFF00);
        NAMED.put("cyan", 0xFF00FFFF);
        NAMED.put("magenta", 0xFFFF00FF);
        NAMED.put("aqua", 0xFF00FFFF);
        NAMED.put("fuchsia", 0xFFFF00FF);
        NAMED.put("lime", 0xFF00FF00);
        NAMED.put("maroon", 0xFF800000);
        NAMED.put("navy", 0xFF000080);
        NAMED.put("olive", 0xFF808000);
        NAMED.put("purple", 0xFF800080);
        NAMED.put("silver", 0xFFC0C0C0);
        NAMED.put("teal", 0xFF008080);
    }

    private Color() {
    }

    public static int alpha(int color) {
        // The unsigned shift makes a fully opaque colour give 255 rather than -1.
        return color >>> 24;
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int rgb(int red, int green, int blue) {
        return argb(255, red, green, blue);
    }

    public static int argb(int alpha, int red, int green, int blue) {
        // Each channel is shifted into its byte as given, e.g. argb(128, 255, 0, 0) gives
        // 0x80FF0000.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB", the short CSS form "#RGB", "rgb(r, g, b)", "rgba(r, g, b, a)"
     * (a from 0 to 1) and the colour names Android knows.
     *
     * @throws IllegalArgumentException if the string is none of these
     */
    public static int parseColor(String colorString) {
        String s = colorString.trim();
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            // The short form doubles each digit, e.g. "#abc" becomes "aabbcc" and then 0xFFAABBCC.
            if (hex.length() == 3) {
                StringBuilder sb = new StringBuilder(6);
                for (char c : hex.toCharArray()) {
                    sb.append(c).append(c);
                }
                hex = sb.toString();
            }
            try {
                if (hex.length() == 6) {
                    // Six digits get full alpha OR'd in, e.g. "#336699" gives 0xFF336699.
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                } else if (hex.length() == 8) {
                    // Eight digits can exceed int range, so they are parsed as a long, and the
                    // cast keeps the low 32 bits.
                    return (int) Long.parseLong(hex, 16);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unknown color: " + colorString, e);
            }
            throw new IllegalArgumentException("Unknown color: " + colorString);
        }
        String lower = s.toLowerCase(Locale.ROOT);
        // Both the rgb and rgba prefixes pass this test. The argument count, not the name, decides
        // whether an alpha is read.
        if (lower.startsWith("rgb") && lower.endsWith(")") && lower.indexOf('(') > 0) {
            String[] parts = lower.substring(lower.indexOf('(') + 1, lower.length() - 1).split(",");
            try {
                if (parts.length == 3 || parts.length == 4) {
                    // Alpha is a fraction scaled to 0-255 and rounded, e.g. 0.5 gives 128, so
                    // rgba(255, 0, 0, 0.5) yields 0x80FF0000.
                    int alpha = parts.length == 4 ? (int) Math.round(Double.parseDouble(parts[3].trim()) * 255) : 255;
                    return argb(alpha, channel(parts[0]), channel(parts[1]), channel(parts[2]));
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unknown color: " + colorString, e);
            }
            throw new IllegalArgumentException("Unknown color: " + colorString);
        }
        // The string was lowercased, so names match in any case, e.g. "Teal" finds 0xFF008080.
        Integer named = NAMED.get(lower);
        if (named != null) {
            return named;
        }
        throw new IllegalArgumentException("Unknown color: " + colorString);
    }

    private static int channel(String value) {
        return (int) Math.round(Double.parseDouble(value.trim()));
    }

    /**
     * The colour's 32 bits as "#" and eight hex digits, e.g. 0xFF336699 gives "#FF336699", which
     * parseColor reads back.
     */
    public static String getHexColorString(int color) {
        // %X prints a negative int as its unsigned value, so colours with alpha 0x80 or more still
        // give exactly eight digits.
        return String.format("#%08X", color);
    }
}

package net.dorroria.ccps.graphics;

/**
 * Size and density of the display, filled in by the GraphicsFactory (same fields as Android's
 * DisplayMetrics).
 */
public class DisplayMetrics {
    /** Logical density: densityDpi / 160. */
    public float density;
    /** Density used for font sizes. */
    public float scaledDensity;
    public float xdpi;
    public float ydpi;
    public int densityDpi;
    public int widthPixels;
    public int heightPixels;
}

package net.dorroria.ccps.obj.skin;

/**
 * A ScreenBrightness object holds onto a screen brightness value that can be used for a
 * starting screen brightness or the range that the screen brightness can be set to by the user.
 */
public class ScreenBrightness {
    /**
     * Both fields are set only by the constructor, so an instance never changes. When isMinimum is
     * true, value is the lower end of the range the user can set.
     */
    private boolean isMinimum;
    private int value;

    /**
     * Creates an instance of ScreenBrightness.
     *
     * @param isMinimum if true, the {@code value} value is the minimum brightness of the range
     * @param value the brightness value
     */
    public ScreenBrightness(boolean isMinimum, int value) {
        this.isMinimum = isMinimum;
        this.value = value;
    }

    /**
     * Checks if the value for the ScreenBrightness object is the minimum screen brightness for the range.
     *
     * @return {@code isMinimum}
     */
    public boolean isMinimum() {
        return isMinimum;
    }

    /**
     * Returns the screen brightness value.
     *
     * @return {@code value}
     */
    public int getValue() {
        return value;
    }
}

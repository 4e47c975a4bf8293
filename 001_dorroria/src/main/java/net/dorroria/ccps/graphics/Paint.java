package net.dorroria.ccps.graphics;

/**
 * The Paint interface wraps the Android android.graphics.Paint class.
 *
 */
public interface Paint {
    /**
     * Specifies how to render the shape (fill, stroke, or both)
     */
    public static enum Style {
        FILL, FILL_AND_STROKE, STROKE;
    }

    /**
     * Specifies the beginning or end of a line or the beginning or ending of the outside of a
     * stroke.
     */
    public static enum Cap {
        BUTT, ROUND, SQUARE;
    }

    /**
     * Specifies the corners of stroked shapes
     */
    public static enum Join {
        BEVEL, MITER, ROUND;
    }

    /**
     * This enum is used as a parameter to setTextAlign method. This allows to specify if the text
     * must be centered, printed on its left or on its right.
     * <p>
     * LEFT will change the paint to Left text, RIGHT to Right text, and CENTER to Center text.
     */
    public static enum Align {
        /**
         * TOP and BOTTOM are valid values too, alongside the three described above.
         */
        CENTER, LEFT, RIGHT, TOP, BOTTOM;
    }

    /**
     * Sets the typeface and style in which the text should be drawn.
     */
    void setFontFamily(String fontType);

    void setTextSize(float textSize);

    float getTextSize();

    float getStrokeWidth();

    void setStrokeJoin(Join join);

    void setStrokeWidth(float width);

    int getAlpha();

    /**
     * JavaNoGuiPaint's reset sets 255, fully opaque.
     */
    void setAlpha(int alpha);

    void setStrokeCap(Cap cap);

    /**
     * The Style specifies if the drawn geometry is filled, stroked, or both (in the same color).
     */
    void setStyle(Style style);

    void setBitmapShader(Bitmap bitmap, Integer tileM);

    void setAntiAlias(boolean changeValue);

    /**
     * color is packed ARGB; for example, 0xFF000000 is opaque black.
     */
    void setColor(int color);

    void setFilterBitmap(boolean changeValue);

    void setDither(boolean changeValue);

    void setTextAlign(Align align);

    /**
     * color is packed ARGB, like setColor.
     */
    void setShadowLayer(float radius, float dx, float dy, int color);

    void setDashPattern(float[] dash, float f);

    /**
     * In JavaNoGuiPaint this also drops the cached font.
     */
    void reset();

    /**
     * Set the paint's text attributes.
     */
    void setTextAttributes(boolean isBold, boolean isItalic, boolean isUnderlined);
}

/*
 * Paint used by the headless canvas: reset restores defaults to every field it sets, and getFont
 * builds an AWT Font from family, size and style on first use and caches it until reset clears it.
 */
package net.dorroria.ccps.graphics;

import java.awt.Font;
import java.awt.image.BufferedImage;

public class JavaNoGuiPaint extends JavaGuiPaint {

    JavaNoGuiPaint() {
        // Starts every instance from the same defaults that reset gives.
        reset();
    }

    protected void doReset() {
        reset();
    }

    public void reset() {
        antiAlias = false;
        alpha = 255;
        color = 0xFF000000;
        style = Style.FILL_AND_STROKE;
        filterBitmap = false;
        dither = false;
        strokeWidth = 0f;
        strokeCap = Cap.SQUARE;
        strokeJoin = Join.MITER;
        dashPattern = null;
        dashPhase = 0;
        textureImg = null;
        font = null;
        fontFamily = "Deja Vu Sans";
        fontSize = 11f;
        textAlign = Align.LEFT;
        shadowRadius = 0;
        shadowOffsetX = 0;
        shadowOffsetY = 0;
        shadowColor = 0xffffffff;
    }

    protected BufferedImage getBufferedImage(Bitmap bitmap) {
        return ((JavaNoGuiBitmap) bitmap).getBufferedImage();
    }

    public Font getFont() {
        if (font == null) {
            final String family = (fontFamily != null ? fontFamily : "Deja Vu Sans");
            // Sizes round to whole points, and a zero or negative size falls back to 11, so 11.4
            // with bold set decodes "Deja Vu Sans Bold 11".
            final int size = Math.round((fontSize > 0) ? fontSize : 11f);
            final String modifiers = (bold ? "Bold" : "") + (italic ? "Italic" : "");
            font = Font.decode(family + " " + modifiers + " " + size);
        }
        return font;
    }

}

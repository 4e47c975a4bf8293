/*
 * Holds one map text label whose drawing waits until its overlap with items already drawn has been
 * checked, optionally over a background symbol from the superclass. intersectsAnyOf measures the
 * text height on its first call, then getBoundingRect builds the box from that height, the wrap
 * width and the scaled symbol size, and caches it. render reads the cached box directly, so
 * intersectsAnyOf or getBoundingRect must run before it.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.RectF;

public class SimpleDeferredLabel extends DeferredLabelFeature {
    private String text;
    private final Paint paint;
    private final float xTranslate;
    private final float yTranslate;
    private int width;
    /**
     * Zero means not measured yet; intersectsAnyOf fills it from the canvas, and a text that
     * measures 0 is measured again on each call.
     */
    private int height = 0;
    private RectF boundingRect;
    private double rotation;

    public SimpleDeferredLabel(String text, Paint paint, int width, float xTranslate, float yTranslate, double rotation) {
        this.text = text;
        this.paint = paint;
        this.xTranslate = xTranslate;
        this.yTranslate = yTranslate;
        this.width = width;
        boundingRect = null;
        this.rotation = rotation;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public RectF getBoundingRect() {
        // Built only once, so a call before the height is measured caches a box whose height comes
        // from the symbol alone.
        if (boundingRect == null) {
            int symbolH = 0;
            int symbolW = 0;
            if (backgroundSymbol != null) {
                symbolH = (int) (backgroundSymbol.getHeight() * symbolScale);
                symbolW = (int) (backgroundSymbol.getWidth() * symbolScale);
            }

            // The box takes the larger of text and scaled symbol in each direction: width 100 and
            // a 40x20 symbol at scale 1.5 (60x30) with text height 12 give a box 100 wide and 30
            // tall.
            boundingRect = GraphicsFactory.createRectF(xTranslate,
                    yTranslate,
                    width > symbolW ? xTranslate + width : xTranslate + symbolW,
                    height > symbolH ? yTranslate + height : yTranslate + symbolH
            );
        }
        return boundingRect;
    }

    @Override
    public boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas) {
        if (Integer.valueOf(height).equals(0)) {
            height = canvas.getTextHeight(text, width, paint);
        }

        RectF me = getBoundingRect();
        for (RectF them : previouslyDrawn) {
            if (me.intersect(them)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(Canvas canvas) {
        canvas.save();
        if (backgroundSymbol != null) {
            canvas.drawBitmap(backgroundSymbol, boundingRect.left(), boundingRect.top(), paint);
        }
        int symbolH = 0;
        if (backgroundSymbol != null) {
            symbolH = (int) (backgroundSymbol.getHeight() * symbolScale);
        }

        // Centres the text column in the box: a 60-wide box with width 50 gives x = left + 30 - 25
        // = left + 5; width / 2 is integer division.
        float x = boundingRect.left() + boundingRect.width() / 2 - width / 2;
        RectF textRect = GraphicsFactory.createRectF(x,
                yTranslate,
                xTranslate + width,
                height > symbolH ? yTranslate + height : yTranslate + symbolH
        );
        // Over a symbol the text is centred both ways; without one it starts at the top left.
        if (backgroundSymbol != null) {
            canvas.drawText(text, textRect, Paint.Align.CENTER, Paint.Align.CENTER, paint, rotation);
        } else {
            canvas.drawText(text, textRect, Paint.Align.LEFT, Paint.Align.TOP, paint, rotation);
        }
        canvas.restore();
    }

    public String getText() {
        return text;
    }

    @Override
    public String getId() {
        // The text is also the id, so labels with the same text share an id.
        return text;
    }

    @Override
    public Integer getPriority() {
        // Every label gets the same fixed priority.
        return 1;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }
}

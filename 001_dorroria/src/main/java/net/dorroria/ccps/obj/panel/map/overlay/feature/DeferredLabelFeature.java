/*
 * Base DeferredFeature whose interface methods do nothing: id, priority, paint and bounds are
 * null, render draws nothing and the overlap test is false. It only carries a background symbol
 * bitmap and its scale for subclasses to use.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.RectF;

public class DeferredLabelFeature implements DeferredFeature {

    protected Bitmap backgroundSymbol;

    /**
     * Defaults to 1.0, meaning unscaled; being a Double, the setter also accepts null.
     */
    protected Double symbolScale = 1.0;

    @Override
    public String getId() {

        return null;
    }

    @Override
    public Integer getPriority() {

        return null;
    }

    @Override
    public Paint getPaint() {

        return null;
    }

    @Override
    public RectF getBoundingRect() {

        return null;
    }

    @Override
    public void render(Canvas canvas) {

    }

    @Override
    public boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas) {

        // Always false, so this object never reports a collision with earlier drawn rectangles.
        return false;
    }

    /**
     * @return the backgroundSymbol
     */
    public Bitmap getBackgroundSymbol() {
        return backgroundSymbol;
    }

    /**
     * @param backgroundSymbol the backgroundSymbol to set
     */
    public void setBackgroundSymbol(Bitmap backgroundSymbol) {
        this.backgroundSymbol = backgroundSymbol;
    }

    /**
     * @return the symbolScale
     */
    public Double getSymbolScale() {
        return symbolScale;
    }

    /**
     * @param symbolScale the symbolScale to set
     */
    public void setSymbolScale(Double symbolScale) {
        this.symbolScale = symbolScale;
    }

}

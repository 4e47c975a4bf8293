/*
 * Contract for an item painted onto a Canvas with an id, priority, paint and bounding rectangle,
 * plus a check of its overlap with rectangles already drawn.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.Paint;
import net.dorroria.ccps.graphics.RectF;

public interface DeferredFeature {

    String getId();

    Integer getPriority();

    public Paint getPaint();

    public RectF getBoundingRect();

    public void render(Canvas canvas);

    public boolean intersectsAnyOf(List<RectF> previouslyDrawn, Canvas canvas);

}

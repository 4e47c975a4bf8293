/*
 * Turns pinch and wheel input into zooms about the gesture's focus pixel. onScaleBegin marks the
 * gesture fresh, so the first onScale only records span and focus. Each later onScale zooms by the
 * old span over the new span and scrolls by how far the focus moved. onScaleEnd asks the
 * controller to invalidate the map.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.gestures.ScaleGestureDetector;
import net.dorroria.ccps.gestures.ScaleGestureListener;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.Point;

public class MapViewScaleGestureListener extends ScaleGestureListener {
    private MapController mapController;

    /**
     * Span seen at the previous onScale; Float.MIN_VALUE means none has been recorded yet.
     */
    float previousSpan;
    /**
     * In pixels
     */
    Point previousFocus;
    private boolean fresh;

    /**
     * A positive wheel delta zooms by 1 - 0.2 = 0.8 and a negative one by 1.25, which is 1/0.8, so
     * one step each way cancels out; a zero delta zooms not at all.
     */
    private static final float WHEEL_ZOOM_FACTOR = 0.2f;

    public MapViewScaleGestureListener(MapController mapController) {
        this.mapController = mapController;
    }

    @Override
    public void onScale(ScaleGestureDetector detector) {
        mapController.stopAnimation(false);

        // Example: spans of 100 then 200 give a factor of 100/200 = 0.5, and a focus moving from
        // (50,50) to (60,45) gives a scroll of (-10,5).
        if (previousSpan > Float.MIN_VALUE && !fresh) {
            mapController.zoomFixingScrolling(GraphicsFactory.createPoint((int) detector.getFocusX(), (int) detector.getFocusY()),
                    previousSpan / detector.getCurrentSpan(),
                    GraphicsFactory.createPoint(previousFocus.getX() - (int) detector.getFocusX(), previousFocus.getY() - (int) detector.getFocusY()));
        }

        previousSpan = detector.getCurrentSpan();
        // onScale depends on onScaleBegin having created previousFocus first; this only updates
        // it.
        previousFocus.setX((int) detector.getFocusX());
        previousFocus.setY((int) detector.getFocusY());

        fresh = false;
    }

    @Override
    public void onScaleBegin(ScaleGestureDetector detector) {
        mapController.stopAnimation(false);

        fresh = true;

        previousSpan = Float.MIN_VALUE;
        previousFocus = GraphicsFactory.createPoint((int) detector.getFocusX(), (int) detector.getFocusY());
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mapController.invalidateMap();
        super.onScaleEnd(detector);
    }

    @Override
    public void onWheelScroll(ScaleGestureDetector detector) {

        float delta = detector.getWheelScrollDelta();
        if (delta > 0) {
            mapController.zoomFixingScrolling(GraphicsFactory.createPoint((int) detector.getFocusX(), (int) detector.getFocusY()),
                    1 - WHEEL_ZOOM_FACTOR,
                    null);
        } else if (delta < 0) {
            mapController.zoomFixingScrolling(GraphicsFactory.createPoint((int) detector.getFocusX(), (int) detector.getFocusY()),
                    1.25,
                    null);
        }

        super.onWheelScroll(detector);
    }
}

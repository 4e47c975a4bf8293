/*
 * Turns single-pointer gestures into MapController calls, and each handler first calls
 * stopAnimation(false) and then returns true. A double tap zooms in around the tapped pixel, a
 * fling passes the negated velocities (300 becomes -300), and a scroll pans by the distances
 * truncated to whole pixels.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.gestures.GestureListener;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.GraphicsFactory;

/**
 * Responds to user gestures by panning or zooming the map
 *
 */
public class MapViewGestureListener extends GestureListener {

    /**
     * mapController
     */
    private MapController mapController;

    /**
     * Creates a MapViewGestureListener instance with an associated mapController
     * @param mapController
     */
    public MapViewGestureListener(MapController mapController) {
        this.mapController = mapController;
    }

    public boolean onDoubleTap(MotionEvent e) {
        mapController.stopAnimation(false);
        mapController.zoomInFixing(GraphicsFactory.createPoint((int) e.getX(), (int) e.getY()));
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mapController.stopAnimation(false);
        mapController.fling(-velocityX, -velocityY);
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mapController.stopAnimation(false);
        mapController.scrollBy(GraphicsFactory.createPoint((int) distanceX, (int) distanceY));
        return true;
    }
}

/*
 * Implements the MapView contract without a window. Width and height are fixed when it is built,
 * and the background colour is only stored for getBackgroundColor. Every control, layout, redraw,
 * screen-location and balloon method is either empty or returns null.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;

/**
 * An off-screen MapView of a fixed pixel size: it carries the viewport used to render vector
 * tiles, coverages and features into bitmaps. It draws nothing itself and has no controls and no
 * balloons.
 */
public class NoGuiMapView extends MapView {

    private final int width;
    private final int height;
    private String backgroundColor;

    public NoGuiMapView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public MapPanelControlView createControlView() {
        // Returns a working object with empty methods, so callers can still show, hide or destroy
        // controls without a null check.
        return new MapPanelControlView() {
            public void show() {
            }

            public void scheduleHide() {
            }

            public void cancelHide() {
            }

            public void mapPanelBoundsUpdated() {
            }

            public void setShowZoomControls(boolean show) {
            }

            public void remove() {
            }

            public void destroy() {
            }
        };
    }

    @Override
    public void layoutChildren() {
    }

    @Override
    public void setBackgroundColor(String color) {
        backgroundColor = color;
    }

    @Override
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void getLocationOnScreen(int[] location) {
    }

    @Override
    public BalloonOverlayView createBalloonOverlayView(BalloonTapHandler tapHandler) {
        // Callers must handle null, since no balloon view exists here.
        return null;
    }

    @Override
    public void addBalloonOverlayView(BalloonOverlayView balloonOverlayView) {
    }

    @Override
    public void removeBalloonOverlayView(BalloonOverlayView balloonOverlayView) {
    }

    @Override
    public Object getView() {
        // Null, since there is no underlying toolkit view.
        return null;
    }
}

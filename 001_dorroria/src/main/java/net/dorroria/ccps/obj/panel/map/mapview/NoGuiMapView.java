package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.JavaNoGuiBitmap;
import net.dorroria.ccps.graphics.JavaNoGuiCanvas;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonOverlayView;
import net.dorroria.ccps.obj.panel.map.overlay.balloon.BalloonTapHandler;

/**
 * An off-screen MapView of a fixed pixel size on the JavaNoGui graphics: it carries the viewport
 * used to render vector tiles, coverages and features into bitmaps. When it holds a basemap or
 * overlays it draws them into its own bitmap on invalidate. It has no controls and no balloons.
 */
public class NoGuiMapView extends MapView {

    private final int width;
    private final int height;
    private JavaNoGuiBitmap bitmap;
    private JavaNoGuiCanvas canvas;
    private String backgroundColor;

    public NoGuiMapView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public MapPanelControlView createControlView() {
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

    /**
     * Draws the map into this view's bitmap, made on the first draw. A view that only lends its
     * viewport (no basemap, no overlays) draws nothing.
     */
    @Override
    public void invalidate() {
        if (getBasemap() == null && getOverlays().isEmpty()) {
            return;
        }
        if (canvas == null) {
            bitmap = new JavaNoGuiBitmap(width, height);
            canvas = new JavaNoGuiCanvas();
            canvas.setBitmap(bitmap);
        }
        dispatchDraw(canvas);
    }

    @Override
    public void getLocationOnScreen(int[] location) {
    }

    @Override
    public BalloonOverlayView createBalloonOverlayView(BalloonTapHandler tapHandler) {
        return null;
    }

    @Override
    public void addBalloonOverlayView(BalloonOverlayView balloonOverlayView) {
    }

    @Override
    public void removeBalloonOverlayView(BalloonOverlayView balloonOverlayView) {
    }

    /**
     * @return The bitmap the view draws into; null until it first draws.
     */
    @Override
    public Object getView() {
        return bitmap;
    }
}

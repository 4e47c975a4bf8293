/*
 * Base for basemap layers: each instance gets a random UUID as its id, reports itself as a basemap
 * that supports 3D, and keeps script-settable watermark text and link. Its main logic,
 * getCenterPoint, keeps the visible area inside the basemap's bounds by nudging the view center.
 * When the layer gives no bounds, it falls back to the bounds of the viewport's projection.
 * Subclasses supply the bounds, the supported spatial reference systems and the switching of
 * layers by id.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import java.util.List;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;

public abstract class BasemapOverlay extends ManageableOverlay {

    private String watermarkText;
    private String watermarkHyperlink;

    public BasemapOverlay() {
        super(UUID.randomUUID().toString());
    }

    /**
     * @return The new center of the map that needs to be set, or null if the view does not need to move. If the
     * basemap bounds this view, the view is shifted so that it does not fall out of the basemap's bounds
     */
    @Override
    public PointD getCenterPoint(MapView mapView) {
        Envelope mapBounds = getBounds();
        if (mapBounds == null) {
            mapBounds = mapView.getViewport().getSrs().getProjectionInfo().getBounds();

        }
        MapViewport viewport = mapView.getViewport();
        // Corrections apply only when the bounds and the viewport share the very same SRS object
        // (a reference comparison); otherwise, or with no bounds at all, null is returned and the
        // view stays put.
        if (mapBounds != null && viewport.getSrs() == mapBounds.getSrs()) {
            boolean centerChanged = false;
            PointD center = viewport.getCenter();

            PointD topLeft = new PointD();
            PointD bottomRight = new PointD();
            // The map coordinates of the top-left and bottom-right screen pixels give the visible
            // envelope, which is then compared edge by edge with the map bounds.
            viewport.fromPixels(0, 0, topLeft);
            viewport.fromPixels(mapView.getWidth(), mapView.getHeight(), bottomRight);
            Envelope viewBounds = new Envelope(mapBounds.getSrs());
            viewBounds.include(new Point(mapBounds.getSrs(), topLeft.x, topLeft.y));
            viewBounds.include(new Point(mapBounds.getSrs(), bottomRight.x, bottomRight.y));

            // x-bounds
            if (mapBounds.minX > viewBounds.minX && mapBounds.maxX > viewBounds.maxX) {
                double leftSide = viewBounds.minX - mapBounds.minX;
                double rightSide = viewBounds.maxX - mapBounds.maxX;
                if (Math.abs(leftSide) < Math.abs(rightSide)) {
                    // move view left
                    center.x -= leftSide;
                } else {
                    // move view right
                    center.x -= rightSide;
                }

                centerChanged = true;
            } else if (mapBounds.minX < viewBounds.minX && mapBounds.maxX < viewBounds.maxX) {
                double leftSide = mapBounds.minX - viewBounds.minX;
                double rightSide = mapBounds.maxX - viewBounds.maxX;
                if (Math.abs(leftSide) < Math.abs(rightSide)) {
                    // move view right
                    center.x += leftSide;
                } else {
                    // move view left
                    center.x += rightSide;
                }

                centerChanged = true;
            }

            // y-bounds
            if (mapBounds.minY > viewBounds.minY && mapBounds.maxY > viewBounds.maxY) {
                double topSide = viewBounds.minY - mapBounds.minY;
                double bottomSide = viewBounds.maxY - mapBounds.maxY;
                if (Math.abs(topSide) < Math.abs(bottomSide)) {
                    // move view up
                    center.y -= topSide;
                } else {
                    // move view down
                    center.y -= bottomSide;
                }

                centerChanged = true;
            } else if (mapBounds.minY < viewBounds.minY && mapBounds.maxY < viewBounds.maxY) {
                double topSide = mapBounds.minY - viewBounds.minY;
                double bottomSide = mapBounds.maxY - viewBounds.maxY;

                if (Math.abs(topSide) < Math.abs(bottomSide)) {
                    // move view down
                    center.y += topSide;
                } else {
                    // move view up
                    center.y += bottomSide;
                }

                centerChanged = true;
            }

            // The adjusted center is returned only if some axis moved; null tells the caller that
            // no move is needed.
            if (centerChanged) {
                return center;
            }
        }

        return null;
    }

    public abstract boolean enableLayerWithId(String layerId);

    @Override
    public boolean supports3D() {
        return true;
    }

    @ScriptCallable
    public String getWatermarkText() {
        return watermarkText;
    }

    @ScriptCallable
    public void setWatermarkText(String watermarkText) {
        this.watermarkText = watermarkText;
    }

    @ScriptCallable
    public String getWatermarkHyperlink() {
        return watermarkHyperlink;
    }

    @ScriptCallable
    public void setWatermarkHyperlink(String watermarkHyperlink) {
        this.watermarkHyperlink = watermarkHyperlink;
    }

    @ScriptCallable
    @Override
    public boolean isBasemapLayer() {
        return true;
    }

    /**
     * Get the bounds in which we support displaying data. Used to limit the bounds of the displayed map.
     *
     * @return bounds of the map
     */
    @Override
    public abstract Envelope getBounds();

    @Override
    public abstract List<SRS> getSupportedSrsList();

}

/*
 * Draws the map view's current basemap through the shared scheduleDrawCacheable path, with no
 * overlay list, and reports NOT_DRAWN when the view has no basemap.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

class BasemapCachingRunnable extends CachingRunnable {

    private static final String DK_RENDER_CACHED_BASEMAP = "Render Cached Basemap";

    public BasemapCachingRunnable(MapView mapView, BasemapOverlay basemap) {
        super(mapView);
    }

    @Override
    public String getDebugName() {
        return DK_RENDER_CACHED_BASEMAP;
    }

    @Override
    public RenderStatus draw(MapViewCanvas mapViewCanvas, MapView mapView, long renderStartTime) {
        if (mapView.getBasemap() != null) {
            return scheduleDrawCacheable(mapView.getBasemap(), mapViewCanvas, mapView, renderStartTime, null);
        } else {
            return RenderStatus.NOT_DRAWN;
        }
    }

}

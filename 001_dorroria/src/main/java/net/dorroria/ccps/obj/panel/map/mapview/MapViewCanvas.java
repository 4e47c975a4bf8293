/*
 * Pairs a drawing surface with the viewport that places map coordinates on it; MapView fills both
 * before basemap and overlay drawing.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

import net.dorroria.ccps.graphics.Canvas;

public class MapViewCanvas {
    private Canvas canvas;
    private MapViewport mapViewport;

    public Canvas getCanvas() {
        return canvas;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public MapViewport getMapViewport() {
        return mapViewport;
    }

    public void setMapViewport(MapViewport mapViewport) {
        this.mapViewport = mapViewport;
    }
}

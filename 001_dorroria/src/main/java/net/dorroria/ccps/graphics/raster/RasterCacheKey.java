/*
 * An immutable value key. equals and hashCode use the same four fields, so two keys built from
 * equal values find the same hash map entry.
 */
package net.dorroria.ccps.graphics.raster;

import java.util.Objects;

/**
 * Identifies one raster tile: layer name, zoom level and tile column/row.
 */
public class RasterCacheKey {

    private final String layerName;
    private final int zoomLevel;
    /**
     * The column and row take part in equality but have no getters here.
     */
    private final int x;
    private final int y;

    public RasterCacheKey(String layerName, int zoomLevel, int x, int y) {
        this.layerName = layerName;
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public String getLayerName() {
        return layerName;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RasterCacheKey)) {
            return false;
        }
        RasterCacheKey other = (RasterCacheKey) o;
        // Objects.equals lets a null layer name match another null one.
        return zoomLevel == other.zoomLevel && x == other.x && y == other.y
                && Objects.equals(layerName, other.layerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(layerName, zoomLevel, x, y);
    }
}

/*
 * Holds a geometry fixed at construction, read by Location.toJSON and by Thing when its latest
 * location is set.
 */
package net.dorroria.ccps.ogc.sensorthings;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * The GeoJSON geometry of a Location.
 */
public class LocationValue {
    private final Geometry geometry;

    public LocationValue(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}

package net.dorroria.ccps.obj.panel.map.geodesy;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * A geodetic reference datum establishes a frame of reference that can be declared to
 * correspond with observed positions. 
 */
public interface Datum extends Serializable {

    public String getName();

    /**
     * Coordinates and MolodenskyShift turn this into an "EPSG:" + code SRS name.
     */
    public int getCode();

    /**
     * MolodenskyShift compares this with CommonEllipsoids.WGS84 using equals to decide whether a
     * shift is applied.
     */
    public Ellipsoid getEllipsoid();

    /**
     * Get offsets of this datum to the WGS84 datum. The values have dimensionality of meters,
     * but are to be interpreted as geographic values: dx is longitude, dy is latitude, and dz
     * is height.
     * 
     * @return a point containing dx, dy, dz meter offsets with dimensions of lon, lat, hgt. 
     */
    public Point getWGS84Offset();
}

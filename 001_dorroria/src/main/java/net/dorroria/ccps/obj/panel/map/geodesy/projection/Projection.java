package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import java.io.Serializable;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Geodetic coordinates are in degrees, x = longitude and y = latitude. Parameters are read from
 * the CRS on each call, so one instance serves many CRSs. The implementations shown return a new
 * Point and leave the input untouched.
 */
public interface Projection extends Serializable {

    /**
     * Projects a geodetic <code>Point</code> (in degrees) to this projection.
     * @param crs the target coordinate reference system.
     * @param geodetic the point to project (in geodetic coordinates)
     * @return the projected point (in projected coordinates).
     * @throws GeoException
     */
    public Point project(CRS crs, Point geodetic) throws GeoException;

    /**
     * Deprojects a <code>Point</code> from projected coordinates to gedetic
     * coordinates (in degrees).
     * @param crs the target coordinate reference system.
     * @param projected the projected coordinates to convert to geodetic
     *                  coordinates.
     * @return the geodetic coordinates for the given projected
     *         coordinates.
     * @throws GeoException
     */
    public Point deproject(CRS crs, Point projected) throws GeoException;
}

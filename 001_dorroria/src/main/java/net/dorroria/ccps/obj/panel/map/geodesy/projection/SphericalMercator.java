/*
 * Reuses Mercator's degree-based math and scales its output by a fixed factor to get meters,
 * dividing by the same factor before deprojecting. One degree of projected x becomes 111319.49
 * meters, and 222638.98 meters deprojects back to 2 degrees of offset from the central meridian.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;

public class SphericalMercator extends Mercator {

    private static final long serialVersionUID = 7160740377630030600L;
    private static final double METERS_PER_UNIT = 111319.49079327358;

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point project(CRS crs, net.dorroria.ccps.obj.panel.map.geometry.Point geodetic) throws GeoException {
        net.dorroria.ccps.obj.panel.map.geometry.Point result = super.project(crs, geodetic);

        // convert from degrees to meters
        result.setX(result.getX() * METERS_PER_UNIT);
        result.setY(result.getY() * METERS_PER_UNIT);
        return result;
    }

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point deproject(CRS crs, net.dorroria.ccps.obj.panel.map.geometry.Point projected) throws GeoException {
        // The scaling is done on the clone rather than on the argument, so the setters below are
        // not applied to the caller's point.
        net.dorroria.ccps.obj.panel.map.geometry.Point temp = (net.dorroria.ccps.obj.panel.map.geometry.Point) projected.clone();

        // convert from meters to degrees
        temp.setX(temp.getX() / METERS_PER_UNIT);
        temp.setY(temp.getY() / METERS_PER_UNIT);

        return super.deproject(crs, temp);
    }
}

/*
 * Converts between longitude/latitude in degrees and Mercator coordinates that are also given in
 * degrees, with x measured from the CRS central meridian. project and deproject are inverses of
 * each other. Each call builds and returns a new point tagged SRS.NONE, so the caller must assign
 * the real SRS, as ReprojectOperation does. The only CRS value read is the central meridian.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

public class Mercator implements Projection {

    private static final long serialVersionUID = -2792990866276403966L;

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point deproject(CRS crs,
            net.dorroria.ccps.obj.panel.map.geometry.Point projected) throws GeoException {
        net.dorroria.ccps.obj.panel.map.geometry.Point lonLatPoint = new net.dorroria.ccps.obj.panel.map.geometry.Point(SRS.NONE);

        double x = projected.getX();
        double y = projected.getY();

        // Inverse of project: y is read as an angle in degrees and latitude = atan(sinh(y in
        // radians)); for y = 50.4987 this gives sinh(0.88137) = 1.0 and a latitude of 45 degrees.
        double lat = Math.atan(javaSinh(Math.toRadians(y)));

        // Adding the central meridian back undoes the subtraction in project, so longitudes come
        // back in the geodetic frame.
        double lonDegrees = x + crs.getParameter(CommonParameters.CENTRAL_MERIDIAN);

        lonLatPoint.setX(lonDegrees);
        lonLatPoint.setY(Math.toDegrees(lat));
        return lonLatPoint;
    }

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point project(CRS crs,
            net.dorroria.ccps.obj.panel.map.geometry.Point geodetic) throws GeoException {

        double lat = geodetic.getY();
        // Only exact ±90 is clamped to just inside the pole; other out-of-range latitudes pass
        // through unchecked.
        if (lat == 90d) {
            lat = 89.9999;  // the formula diverges at the poles
        }
        if (lat == -90d) {
            lat = -89.9999; // the formula diverges at the poles
        }
        double lon = geodetic.getX();

        lat = Math.toRadians(lat);

        double x = lon - crs.getParameter(CommonParameters.CENTRAL_MERIDIAN);
        // y is ln(tan φ + sec φ), converted to degrees; at 45 degrees this is ln(1 + 1.41421) =
        // 0.88137 rad, so y is about 50.4987.
        double y = Math.toDegrees(Math.log((Math.tan(lat) + 1d / Math.cos(lat))));

        net.dorroria.ccps.obj.panel.map.geometry.Point projected = new net.dorroria.ccps.obj.panel.map.geometry.Point(SRS.NONE);
        projected.setX(x);
        projected.setY(y);
        return projected;
    }

    public static native double sinh(double x);

    public static double javaSinh(double x) {
        return (Math.exp(x) - Math.exp(-x)) / 2;
    }
}

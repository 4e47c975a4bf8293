/*
 * Converts between longitude/latitude in degrees and spherical Mercator meters on a sphere with
 * Earth's equatorial radius. The forward overloads unwrap a Point or PointD, taking x as longitude
 * and y as latitude. convertToGeoPoint applies the inverse formulas to both axes.
 */
package net.dorroria.ccps.obj.panel.map.projection;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;

public class MercatorProjectionGeoPoint {

    private static final double EARTH_SPHERE_RAD = 6378137;     //Earth equatorial radius, meters
    private static final double DEG_TO_RAD = (Math.PI / 180);
    private static final double RAD_TO_DEG = (180 / Math.PI);

    public static PointD convertToMercator(Point geopoint) {
        return convertToMercator(geopoint.getX(), geopoint.getY());
    }

    public static PointD convertToMercator(PointD geopoint) {
        return convertToMercator(geopoint.x, geopoint.y);
    }

    public static PointD convertToMercator(double lon, double lat) {
        return new PointD(convertLonToMercator(lon), convertLatToMercator(lat));
    }

    public static PointD convertToGeoPoint(PointD mercator) {
        return new PointD(convertMercatorToLon(mercator.x), convertMercatorToLat(mercator.y));
    }

    /* Convert latitude to mercator */
    public static double convertLatToMercator(double lat) {
        double rad = lat * DEG_TO_RAD;
        // Computes ln((1 + sin φ) / cos φ). At 45°, (1 + 0.7071) / 0.7071 ≈ 2.4142, and ln of that
        // ≈ 0.8814, which times the radius gives about 5,621,521 m. Near ±90° the cosine
        // approaches zero and the result grows without bound.
        double merc_coord = Math.log((1 + Math.sin(rad)) / Math.cos(rad));
        merc_coord *= EARTH_SPHERE_RAD;
        return merc_coord;
    }

    /* Convert longitude to mercator */
    public static double convertLonToMercator(double lon) {
        // Longitude maps linearly to meters, so 180° gives π · 6378137 ≈ 20,037,508 m.
        double merc_coord = (lon * DEG_TO_RAD) * EARTH_SPHERE_RAD;
        return merc_coord;
    }

    /* Convert mercator to latitude */
    public static double convertMercatorToLat(double m) {
        double m2 = (m / EARTH_SPHERE_RAD);
        // atan(sinh(y / R)) inverts the logarithm formula used in convertLatToMercator, so about
        // 5,621,521 m converts back to 45°.
        double m3 = Math.sinh(m2);
        double m4 = Math.atan(m3);

        double geopos = m4 * RAD_TO_DEG;
        return geopos;
    }

    /* Convert mercator to longitude */
    public static double convertMercatorToLon(double m) {
        double geopos = (m / EARTH_SPHERE_RAD) * RAD_TO_DEG;
        return geopos;
    }
}

package net.dorroria.ccps.obj.panel.map.geodesy;

import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Datum shifter using Molodensky transformations that link datums by way of offsets
 * relative to spheroids.
 * 
 * Molodensky is incomplete. It provides coordinate deltas appropriate to describing the 
 * relative geodetic placement of a pair of spheroids. It takes a source datum and uses its
 * offsets to WGS84, then applies a reversed offset corresponding to the target datum's offsets
 * to WGS84.
 */
public class MolodenskyShift implements DatumShift {

    /*
     * Goal Compute transformation from source to target datum using Molodensky.
     *
     * Model Molodensky
     */
    @Override
    public Point transform(Datum srcDatum, Datum dstDatum, final Point src) {

        // The point's y is latitude and x is longitude, both in degrees.
        double latrad = Math.toRadians(src.getY());
        double lonrad = Math.toRadians(src.getX());
        // Height is fixed at zero, so the meter-to-radian divisions use the bare curvature radii.
        double hgt = 0.0; // height is not used

        double sinlat = Math.sin(latrad);
        double sinlon = Math.sin(lonrad);
        double coslat = Math.cos(latrad);
        double coslon = Math.cos(lonrad);

        // Stays all zeros when both ellipsoids equal WGS84, and the input position is then
        // returned unchanged but tagged with the target datum's code. Only ellipsoids are
        // compared, so a datum on the WGS84 ellipsoid adds no shift whatever its offset.
        double[] geoDelta = { 0.0, 0.0, 0.0 };

        // compute offset to WGS84
        if (!srcDatum.getEllipsoid().equals(CommonEllipsoids.WGS84)) {

            // inputs to molodensky
            Point sourceOffset = srcDatum.getWGS84Offset();
            // Per Datum, offset x is the longitude component and y the latitude component, in
            // meters.
            double dx = sourceOffset.getX();
            double dy = sourceOffset.getY();
            double dz = 0.0;

            Ellipsoid srcEllipsoid = srcDatum.getEllipsoid();
            Ellipsoid dstEllipsoid = CommonEllipsoids.WGS84;

            // Both legs are evaluated at the source latitude and longitude, not at the
            // intermediate WGS84 position.
            geoDelta = molodensky(dx, dy, dz, srcEllipsoid, dstEllipsoid, latrad, sinlat, sinlon, coslat, coslon, hgt);
        }

        // compute offset from WGS84 to target datum
        if (!dstDatum.getEllipsoid().equals(CommonEllipsoids.WGS84)) {

            // inputs to molodensky
            Point dstOffset = dstDatum.getWGS84Offset();
            // Negated so this leg runs from WGS84 to the target rather than from the target to
            // WGS84.
            double dx = -dstOffset.getX();
            double dy = -dstOffset.getY();
            double dz = 0.0;

            Ellipsoid srcEllipsoid = CommonEllipsoids.WGS84;
            Ellipsoid dstEllipsoid = dstDatum.getEllipsoid();

            double[] tempDelta = molodensky(dx, dy, dz, srcEllipsoid, dstEllipsoid, latrad, sinlat, sinlon, coslat, coslon, hgt);

            // Deltas are in radians and simply add. The height sum is carried but never used.
            geoDelta[0] += tempDelta[0];
            geoDelta[1] += tempDelta[1];
            geoDelta[2] += tempDelta[2];
        }

        // Build result datum and add molodensky partials

        Point transformed = new Point(SRS.valueOf("EPSG:" + dstDatum.getCode()));
        // Radian deltas are added before converting back to degrees. Longitude is not wrapped to
        // ±180.
        transformed.setX(Double.valueOf(Math.toDegrees(lonrad + geoDelta[0])));
        transformed.setY(Double.valueOf(Math.toDegrees(latrad + geoDelta[1])));

        return transformed;
    }

    /**
     * Computes the Molodensky deltas between a pair of ellipsoids for a meter displacement
     * (<i>dx</i>, <i>dy</i>, <i>dz</i>). The meter displacement is converted to an angular
     * displacement along a meridian and a parallel, and a vertical height displacement.
     * 
     * @param dx Displacement from WGS84
     * @param dy Displacement from WGS84
     * @param dz Displacement from WGS84
     * @param srcEllipsoid Source datum's ellipsoid
     * @param dstEllipsoid Target datum's ellipsoid
     * @param latrad Source latitude in radians
     * @param sinlat Sine of source latitude
     * @param sinlon Sine of source longitude
     * @param coslat Cosine of source latitude
     * @param coslon Cosine of source longitude
     * @param hgt Height above ellipsoid
     * @return array containing lon, lat, hgt shift coordinates
     */
    private double[] molodensky(final double dx, final double dy, final double dz, final Ellipsoid srcEllipsoid,
            final Ellipsoid dstEllipsoid, final double latrad, final double sinlat, final double sinlon, final double coslat, final double coslon,
            final double hgt) {

        // Filled as lon, lat, height, the order transform reads it in.
        double[] geodeticDelta = new double[3];

        // deltas to convert datums
        final double da = dstEllipsoid.getSemiMajorAxis() - srcEllipsoid.getSemiMajorAxis();
        // da and df are target minus source, so swapping the ellipsoids flips both signs.
        final double df = dstEllipsoid.getFlattening() - srcEllipsoid.getFlattening();
        // This is b/a, since flattening f = (a - b) / a.
        final double bda = 1.0 - srcEllipsoid.getFlattening();
        final double rn = srcEllipsoid.getPrimeVerticalCurvatureRadius(latrad);
        final double rm = srcEllipsoid.getMeridianCurvatureRadius(latrad);
        double es = srcEllipsoid.getEccentricity();
        // es now holds the eccentricity squared.
        es = es * es;

        double dLat = -dx * sinlat * coslon;
        dLat -= dy * sinlat * sinlon;
        dLat += dz * coslat;
        dLat += da * rn * es * sinlat * coslat / srcEllipsoid.getSemiMajorAxis();
        dLat += df * (rm / bda + rn * bda) * sinlat * coslat;
        // Dividing a meter displacement by the meridian radius turns it into radians of latitude.
        dLat /= rm + hgt;

        double dLon = -dx * sinlon;
        dLon += dy * coslon;
        // Example: at lat 0, lon 90 with dx = 100 m on WGS84, rn = a = 6378137, so dLon = -100 /
        // 6378137 ≈ -1.568e-5 rad ≈ -0.0009°. At ±90° latitude coslat is 0, and dLon becomes
        // infinite or NaN.
        dLon /= (rn + hgt) * coslat;

        double dHeight = dx * coslat * coslon;
        dHeight += dy * coslat * sinlon;
        dHeight += dz * sinlat;
        dHeight -= da * srcEllipsoid.getSemiMajorAxis() / rn;
        dHeight += df * bda * rn * sinlat * sinlat;

        geodeticDelta[0] = dLon;
        geodeticDelta[1] = dLat;
        geodeticDelta[2] = dHeight;

        return geodeticDelta;
    }
}

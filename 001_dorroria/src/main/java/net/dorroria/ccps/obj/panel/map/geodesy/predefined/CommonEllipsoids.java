/*
 * Defines reference ellipsoids from a semi-major axis and a flattening alone. The constructor
 * derives the semi-minor axis, the eccentricity and both squared eccentricities once, and the
 * getters return these stored values. The two curvature methods take a latitude in radians and
 * combine a with the squared eccentricity.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.predefined;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;

/**
 * Common predefined ellipsoids
 *
 */
public enum CommonEllipsoids implements Ellipsoid {

    GRS80(6378137.0, 0.003352810681182319),
    CLARKE1866(6378206.4, 0.0033900753039276207),
    WGS72(6378135.0, 0.003352779454167505),
    WGS84(6378137.0, 0.0033528106647474805),
    AIRY1830(6377563.396, 0.0033408506928389804);
    private final double a, b;
    private final double flattening;
    private final double e2, e, secondE2;

    /**
     * Order matters here: e and secondE2 are computed from e2, so e2 must be set first. For WGS84,
     * b = a(1 - f) ≈ 6356752.3 m and e2 = 2f - f² ≈ 0.00669438.
     */
    private CommonEllipsoids(double a, double flattening) {
        this.a = a;
        this.flattening = flattening;
        this.b = calcSemiMinor(a, flattening);
        this.e2 = getEccentricitySquared(flattening);
        this.e = Math.sqrt(e2);
        this.secondE2 = getSecondEccentricitySquared(e2);
    }

    @Override
    public double getSemiMajorAxis() {
        return a;
    }

    @Override
    public double getSemiMinorAxis() {
        return b;
    }

    @Override
    public double getFlattening() {
        return flattening;
    }

    @Override
    public double getEccentricity() {
        return e;
    }

    @Override
    public double getEccentricitySquared() {
        return e2;
    }

    @Override
    public double getSecondEccentricitySquared() {
        return secondE2;
    }

    @Override
    public double getPrimeVerticalCurvatureRadius(double latRadians) {
        // "N"
        final double sin = Math.sin(latRadians);
        // Equals a at the equator and grows toward the poles, where it reaches a / sqrt(1 - e2).
        return a / Math.sqrt(1 - e2 * sin * sin);
    }

    @Override
    public double getMeridianCurvatureRadius(double latRadians) {
        // "M"
        final double sin = Math.sin(latRadians);
        // At the equator this is a(1 - e2), about 6335439 m for WGS84.
        return a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
    }

    // the following methods are for internal use only and to be discouraged in favor of Ellipsoid-derived methods
    private double calcSemiMinor(double a, double f) {
        return a * (1 - f);
    }

    private double getSecondEccentricitySquared(double e2) {
        return (e2 / (1 - e2));
    }

    private double getEccentricitySquared(double flattening) {
        return 2 * flattening - flattening * flattening;
    }

    @Override
    public double getMeanRadius() {
        // For WGS84, (2a + b)/3 is about 6371008.8 m.
        return (2 * a + b) / 3;
    }
}

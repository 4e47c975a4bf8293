/*
 * Projects between geodetic degrees and polar stereographic easting/northing on the CRS ellipsoid,
 * using its eccentricity and semi-major axis. Both directions handle the south pole by mirroring
 * the point to the north, doing the northern math, and mirroring the result back. project reads
 * the false easting and northing from the CRS. deproject uses fixed offsets and the sign of the
 * latitude of origin, and finds latitude by fixed-point iteration. The helper polar_pow supplies
 * the eccentricity term shared by both directions, and both return points built with a null SRS.
 */
package net.dorroria.ccps.obj.panel.map.geodesy.projection;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;
import static java.lang.Math.toRadians;

import net.dorroria.ccps.obj.panel.map.geodesy.CRS;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Polar stereographic projection.
 */
public class PolarStereographic implements Projection {

    private static final long serialVersionUID = -3220567703221611606L;
    private static final double PI_OVER2 = PI / 2.0;
    private static final double TWO_PI = 2.0 * PI;

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point project(CRS crs, net.dorroria.ccps.obj.panel.map.geometry.Point geodetic) {

        double falseEasting = crs.getParameter(CommonParameters.ORIGIN_FALSE_EASTING);
        double falseNorthing = crs.getParameter(CommonParameters.ORIGIN_FALSE_NORTHING);

        double Easting = 0.0;
        double Northing = 0.0;

        double lat = Math.toRadians(geodetic.getY());
        double lon = Math.toRadians(geodetic.getX());

        // The hemisphere is chosen by the point's own latitude; the equator counts as north.
        boolean southPole = lat < 0.0;

        // Points within 1e-10 rad of either pole land exactly on the false origin, skipping the
        // tangent math.
        if (abs(abs(lat) - PI_OVER2) < 1.0E-10) {
            Easting = falseEasting;
            Northing = falseNorthing;
        } else {

            // computed as for the north pole
            if (southPole) {
                lat *= -1.0;
                lon *= -1.0;
            }
            double dlam = lon;
            // Wraps the longitude into [-π, π]; for example 200 degrees is 3.4907 rad, which
            // becomes -2.7925 rad, or -160 degrees.
            if (dlam > PI) {
                dlam -= TWO_PI;
            }
            if (dlam < -PI) {
                dlam += TWO_PI;
            }
            double slat = sin(lat);
            double essin = crs.getDatum().getEllipsoid().getEccentricity() * slat;
            double pow_es = polar_pow(essin, crs.getDatum().getEllipsoid().getEccentricity());
            // t is tan(π/4 - φ/2) divided by ((1 - e·sinφ)/(1 + e·sinφ))^(e/2).
            double t = tan(PI / 4.0 - lat / 2.0) / pow_es;
            // A fixed 81.114528 degrees is used as the origin latitude here and in deproject, not
            // a CRS parameter.
            double ORIGIN_LAT = toRadians(81.114528);
            double clat = cos(ORIGIN_LAT);
            double mc = clat / sqrt(1.0 - essin * essin);
            double Polar_a_mc = crs.getDatum().getEllipsoid().getSemiMajorAxis() * mc;
            double tc = tan(PI / 4.0 - ORIGIN_LAT / 2.0) / pow_es;
            // rho is the distance from the pole on the plane: a·mc scaled by t relative to its
            // value tc at the origin latitude.
            double rho = Polar_a_mc * t / tc;

            // For the south, the easting is falseEasting - rho·sin(dlam) and the northing uses
            // +cos, undoing the mirror applied above.
            if (southPole) {
                Easting = -(rho * sin(dlam) - falseEasting);
                Northing = rho * cos(dlam) + falseNorthing;
            } else {
                Easting = rho * sin(dlam) + falseEasting;
                Northing = -rho * cos(dlam) + falseNorthing;
            }
        }
        return new Point(null, Double.valueOf(Easting).doubleValue(), Double.valueOf(Northing).doubleValue());
    }

    /**
     * Computes ((1 - esSin)/(1 + esSin))^(es/2), the eccentricity correction used by both project
     * and deproject.
     */
    private double polar_pow(double esSin, double es) {
        return pow((1.0 - esSin) / (1.0 + esSin), es / 2.0);
    }

    @Override
    public net.dorroria.ccps.obj.panel.map.geometry.Point deproject(CRS crs, net.dorroria.ccps.obj.panel.map.geometry.Point projected) throws GeoException {
        double dy = 0.0, dx = 0.0, rho = 0.0, tempPHI = 0.0;
        double Latitude = 0.0, Longitude = 0.0;

        double northing = projected.getY();
        double easting = projected.getX();
        // These offsets are the fixed 2.0E6 values, not read from the CRS as project does.
        double Polar_False_Northing = 2.0E6;
        double Polar_False_Easting = 2.0E6;

        dy = northing - Polar_False_Northing;
        dx = easting - Polar_False_Easting;

        rho = sqrt(dx * dx + dy * dy);

        double fn = -1.0637318671760904E7;
        double UPS_False_Northing = 2.0E6;
        double Polar_Delta_Northing = abs(fn - UPS_False_Northing) * 1.01;
        double Polar_Delta_Easting = Polar_Delta_Northing;

        // The limit is about 1.01 × 12637318.67 × √2, roughly 1.805E7 in projected units; points
        // farther from the origin raise GeoException.
        double delta_radius = sqrt(Polar_Delta_Easting * Polar_Delta_Easting + Polar_Delta_Northing * Polar_Delta_Northing);

        if (rho > delta_radius) {
            throw new GeoException("Point is outside projection area.");
        }

        // A latitude of origin of zero or above selects the north pole.
        boolean northPole = crs.getParameter(CommonParameters.LATITUDE_OF_ORIGIN) >= 0.0;

        // A point exactly on the origin is the pole: 90 degrees, longitude 0, negated below to -90
        // for the south.
        if (dy == 0.0 && dx == 0.0) {
            Latitude = PI_OVER2;
            Longitude = 0.0;
        } else // computed as for the north pole
        {
            if (!northPole) {
                dy *= -1.0;
                dx *= -1.0;
            }

            double ORIGIN_LAT = toRadians(81.114528);
            double clat = cos(ORIGIN_LAT);
            double slat = sin(ORIGIN_LAT);
            double essin = crs.getDatum().getEllipsoid().getEccentricity() * slat;
            double mc = clat / sqrt(1.0 - essin * essin);
            double Polar_a_mc = crs.getDatum().getEllipsoid().getSemiMajorAxis() * mc;

            double pow_es = polar_pow(essin, crs.getDatum().getEllipsoid().getEccentricity());
            double tc = tan(PI / 4.0 - ORIGIN_LAT / 2.0) / pow_es;
            double t = rho * tc / Polar_a_mc;

            // The first guess uses t alone; each pass recomputes the eccentricity term from
            // sin(PHI) until PHI changes by no more than 1e-10 rad. tempPHI starts at 0, so the
            // loop runs at least once unless the first guess is exactly 0.
            double PHI = PI_OVER2 - 2.0 * atan(t);
            while (abs(PHI - tempPHI) > 1.0E-10) {
                tempPHI = PHI;
                double sin_PHI = sin(PHI);
                essin = crs.getDatum().getEllipsoid().getEccentricity() * sin_PHI;
                pow_es = polar_pow(essin, crs.getDatum().getEllipsoid().getEccentricity());
                PHI = PI_OVER2 - 2.0 * atan(t * pow_es);
            }
            Latitude = PHI;
            // atan2(dx, -dy) measures longitude from the negative northing axis, matching the
            // -rho·cos(dlam) northing in project.
            Longitude = atan2(dx, -dy);
        }

        // Undoes the southern mirror, negating both latitude and longitude; this also turns the
        // pole case into -90 degrees.
        if (!northPole) {
            Latitude *= -1.0;
            Longitude *= -1.0;
        }

        return new Point(null, Double.valueOf(Math.toDegrees(Longitude)).doubleValue(), Double.valueOf(Math.toDegrees(Latitude)).doubleValue());
    }
}

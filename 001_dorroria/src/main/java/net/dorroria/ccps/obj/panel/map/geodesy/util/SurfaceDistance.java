package net.dorroria.ccps.obj.panel.map.geodesy.util;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Distances on the surface of an ellipsoid: Vincenty's inverse formula, and the great-circle
 * (haversine) distance on the ellipsoid's mean radius. Latitudes and longitudes are in degrees;
 * distances come in the units of the ellipsoid's axes (metres).
 */
public class SurfaceDistance {

    private static final int MAX_ITERATIONS = 200;

    private static final double CONVERGENCE = 1e-12;

    /**
     * @return The Vincenty distance between the two positions.
     * @throws UnsupportedOperationException If the iteration does not converge (nearly antipodal
     *         positions).
     */
    public static double calcVincentyDistance(Ellipsoid ellipsoid, double lat1, double lon1, double lat2, double lon2) {
        return vincenty(ellipsoid, lat1, lon1, lat2, lon2)[0];
    }

    public static double calcGreatCircleDistance(Ellipsoid ellipsoid, double lat1, double lon1, double lat2, double lon2) {
        return ellipsoid.getMeanRadius() * GeodesyUtils.calculateRadialError(Math.toRadians(lat1), Math.toRadians(lon1),
                Math.toRadians(lat2), Math.toRadians(lon2));
    }

    /**
     * Points are lon = x, lat = y, in degrees.
     *
     * @return {distance, initial bearing in radians clockwise from north}.
     * @throws UnsupportedOperationException If the iteration does not converge.
     */
    public static double[] getDistanceBearing(Ellipsoid ellipsoid, Point start, Point end) {
        return vincenty(ellipsoid, start.getY(), start.getX(), end.getY(), end.getX());
    }

    /**
     * Vincenty's inverse solution.
     *
     * @return {distance, initial bearing in radians}.
     */
    private static double[] vincenty(Ellipsoid ellipsoid, double lat1, double lon1, double lat2, double lon2) {
        double a = ellipsoid.getSemiMajorAxis();
        double b = ellipsoid.getSemiMinorAxis();
        double f = ellipsoid.getFlattening();

        double l = Math.toRadians(lon2 - lon1);
        double u1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
        double u2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1);
        double sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);

        double lambda = l;
        double sinLambda, cosLambda, sinSigma, cosSigma, sigma, sinAlpha, cos2Alpha, cos2SigmaM;
        int iterations = 0;
        double lambdaPrev;
        do {
            sinLambda = Math.sin(lambda);
            cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                    + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
            if (sinSigma == 0) {
                // Coincident points.
                return new double[] { 0, 0 };
            }
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            // On the equator cos2Alpha is 0 and the term drops out.
            cos2SigmaM = cos2Alpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cos2Alpha : 0;
            double c = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
            lambdaPrev = lambda;
            lambda = l + (1 - c) * f * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        } while (Math.abs(lambda - lambdaPrev) > CONVERGENCE && ++iterations < MAX_ITERATIONS);

        if (iterations >= MAX_ITERATIONS) {
            throw new UnsupportedOperationException("Vincenty formula failed to converge.");
        }

        double uSq = cos2Alpha * (a * a - b * b) / (b * b);
        double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        double distance = b * bigA * (sigma - deltaSigma);
        double bearing = Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
        return new double[] { distance, bearing };
    }
}

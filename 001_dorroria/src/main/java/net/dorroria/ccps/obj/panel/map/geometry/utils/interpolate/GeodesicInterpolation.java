package net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Performs geodesic interpolation.
 */
public class GeodesicInterpolation extends Interpolation {
    /**
     * Caps how many pieces the longest segment is split into, however small the threshold.
     */
    private static final int MAX_INTERPOLATION_POINTS = 50;
    private static final double DEFAULT_THRESHOLD_METERS = 100;
    protected final Ellipsoid ellipsoid;
    private double thresholdMeters;

    /**
     * Create a new GeodesicInterpolation object.
     *
     * @param ellipsoid The ellipsoid over which interpolation is to be carried out.
     */
    public GeodesicInterpolation(Ellipsoid ellipsoid) {
        this(DEFAULT_THRESHOLD_METERS, ellipsoid);
    }

    /**
     * Create a new GeodesicInterpolation object.
     *
     * @param thresholdMeters The maximum distance, in meters, between two interpolated points.
     * @param ellipsoid The ellipsoid over which interpolation is to be carried out.
     */
    public GeodesicInterpolation(double thresholdMeters, Ellipsoid ellipsoid) {
        this.thresholdMeters = thresholdMeters;
        this.ellipsoid = ellipsoid;
    }

    /**
     * Do the actual work of interpolating a list of points.
     *
     * @param points    The list of points to interpolate.
     * @return The interpolated list of points.
     * @throws IllegalArgumentException If the distance between two points could not be calculated,
     */
    @Override
    protected List<Point> apply(List<Point> points) throws IllegalArgumentException {
        // The longest segment includes the closing edge from the last point back to the first (see
        // calcMaxSegment).
        double maxLength = calcMaxSegment(points);

        // Returns the caller's own list, not a copy, when no segment exceeds the threshold. An
        // empty list takes this path because its longest segment is 0.
        if (maxLength <= thresholdMeters) {
            return points;
        }

        // One step length is derived from the longest segment and used for every segment. Example:
        // 1250 m longest, 100 m threshold gives ceil(12.5) = 13, so the step is about 96.2 m. For
        // 10 km, ceil(100) is capped to 50, so the step is 200 m.
        double ratio = 1.0 / Math.min(MAX_INTERPOLATION_POINTS, Math.ceil(maxLength / thresholdMeters));
        maxLength *= ratio;

        List<Point> result = new ArrayList<Point>();

        Point lastPoint = null;
        for (Point point : points) {
            if (lastPoint != null) {
                // Each segment result holds its start but not its end. The end becomes the start
                // of the next segment, and the final point is added after the loop.
                List<Point> newSegment = apply(lastPoint, point, maxLength, ratio);
                Iterator<Point> it = newSegment.iterator();
                while (it.hasNext()) {
                    Point p = it.next();
                    // Points with NaN coordinates from the geodesic step are dropped rather than
                    // emitted.
                    if (   p == null
                        || Double.isNaN(p.getX())
                        || Double.isNaN(p.getY()))
                    {
                        it.remove();
                    }
                }
                result.addAll(newSegment);
            }
            lastPoint = point;
        }

        // Appends the end of the last segment, which no segment result contains.
        result.add(lastPoint);

        return result;
    }

    /**
     * Apply a geodesic interpolation to a segment.
     * @param start The start point of the segment.
     * @param end The end point of the segment.
     * @param maxLength The maximum length in meters for a single segment.
     * @param ratio The ratio of distance between two interpolation to the length of the current point.
     * @return A list of interpolated points - always non-null.
     * @throws IllegalArgumentException If a calculation could not be completed successfully.
     */
    protected List<Point> apply(Point start, Point end, double maxLength, double ratio) throws IllegalArgumentException {
        List<Point> result = new ArrayList<Point>();

        result.add(start);

        // Coincident endpoints return only the start and skip the bearing calculation.
        if (start.getX() == end.getX() && start.getY() == end.getY()) {
            return result;
        }

        try {
            double[] distanceBearing = SurfaceDistance.getDistanceBearing(ellipsoid, start, end);

            double[] latlon = new double[2];
            latlon[0] = Math.toRadians(start.getY());
            latlon[1] = Math.toRadians(start.getX());
            // Bounds the steps at 2/ratio, e.g. 26 steps for ratio 1/13, so the loop ends even if
            // the remaining distance never falls below the step.
            for (int i = 0; i < 1.0 / ratio * 2.0; i++) {
                // Each step needs a new object because the previous one is already in the result.
                start = (Point) start.clone();
                // Stops once the rest of the distance fits in one step; the end point itself is
                // never added here.
                if (distanceBearing[0] <= maxLength) { return result; }

                // Each step starts from the previous position, using the bearing recomputed toward
                // the end.
                latlon = latLonAtDistanceBearing(latlon[0], latlon[1], maxLength, distanceBearing[1]);
                start.setX(Math.toDegrees(latlon[1]));
                start.setY(Math.toDegrees(latlon[0]));
                result.add(start);
                
                distanceBearing = SurfaceDistance.getDistanceBearing(ellipsoid, start, end);
            }
        } catch (UnsupportedOperationException e) {
            throw new IllegalArgumentException("Unable to calculate surface distance.", e);
        }

        return result;
    }

    /**
     * Starts by comparing the last point with the first, so the ring-closing edge is measured. A
     * single point yields 0.
     */
    private double calcMaxSegment(List<Point> points) {
        double maxSegment = 0;
        Point lastPoint = null;

        for (Point point : points) {
            if (lastPoint == null) {
                lastPoint = points.get(points.size() - 1);
            }

            double dist = SurfaceDistance.calcGreatCircleDistance(ellipsoid, lastPoint.getY(), lastPoint.getX(), point.getY(), point.getX());
            if (dist > maxSegment) { maxSegment = dist; }
            lastPoint = point;
        }

        return  maxSegment;
    }

    /**
     * Determine a latitude and longitude from an initial latitude, longitude, distance travelled and bearing.  All
     * angles must be specified in radians.
     *
     * @param lat0 The initial latitude.
     * @param lon0 The initial longitude.
     * @param distance The distance travelled, in the same units the semi-major axis of this object is specified.
     * @param bearing The bearing angle, in radians.
     * @return A double array of length 2, which has a latitude and longitude in radians.
     */
    private double[] latLonAtDistanceBearing(double lat0, double lon0, double distance, double bearing) {
        // Spherical approximation using a mean radius of (2a + b) / 3; the quotient is an angle in
        // radians. The resulting longitude is not wrapped into [-π, π].
        double angularDistance = distance / ((2.0 * ellipsoid.getSemiMajorAxis() + ellipsoid.getSemiMinorAxis()) / 3.0);
        double lat = Math.asin(Math.sin(lat0) * Math.cos(angularDistance) + Math.cos(lat0) * Math.sin(angularDistance) * Math.cos(bearing));
        double dlon = Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(lat0), Math.cos(angularDistance) - Math.sin(lat0) * Math.sin(lat));
        double lon = lon0 + dlon;

        return new double[] { lat, lon };
    }
}

package net.dorroria.ccps.obj.panel.map.geometry.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Contains static methods to reduce a given LineString to its sharper corners and direction changes.
 */
public class CornerFinder {

    /**
     * Number of neighbouring points on each side used to generate a slope.
     */
    public static final int SLOPE_LINE_POINTS = 2;

    /**
     * Reduce a LineString to its corners, disregarding points between them. The given LineString will not be altered.
     *
     * @param line        LineString to reduce
     * @param angleEps    minimum angle between slope lines to be considered a corner
     * @param cornerBuffer the radius around a corner within which it becomes the only corner. so only one corner per buffer zone.
     * @return LineString containing the original's corners and direction changes
     */
    public static LineString reduceToCorners(LineString line, double angleEps, double cornerBuffer) {
        // The line is cloned so the caller's LineString keeps all its points.
        LineString result = (LineString) line.clone();
        List<Point> points = result.getPoints();
        List<Point> newPoints = reducePoints(points, angleEps, true, cornerBuffer);
        result.setPoints(newPoints);
        return result;
    }

    /**
     * Reduce a LineString so that it has fewer points near corners and direction changes. The given LineString will not be altered.
     *
     * @param line        LineString to simplify
     * @param angleEps    minimum angle between slope lines to be considered a corner
     * @param cornerBuffer the radius around a corner within which it becomes the only corner. so only one corner per buffer zone.
     * @return LineString containing the original's points, with the points near its corners removed
     */
    public static LineString reducePointsNearCorners(LineString line, double angleEps, double cornerBuffer) {
        // The line is cloned so the caller's LineString keeps all its points.
        LineString result = (LineString) line.clone();
        List<Point> points = result.getPoints();
        List<Point> newPoints = reducePoints(points, angleEps, false, cornerBuffer);
        result.setPoints(newPoints);
        return result;
    }

    /**
     * Reduce a list of points to corners and direction changes. This operation will not alter the given list.
     * Note that the first and last points within the list will always be included.
     *
     * @param points list of points to reduce
     * @param angleEps minimum angle between slope line calculations for the method to consider this a corner
     * @param cornersOnly true if all points but corners should be stripped out, false if some intermediate points should be kept
     * @param cornerBuffer radius around which there's to be only one corner.
     * @return list of reduced points
     */
    private static List<Point> reducePoints(List<Point> points, double angleEps, boolean cornersOnly, double cornerBuffer) {
        // Angles are keyed by point index. In the non-corners mode, removing a key marks that
        // point for dropping, so later lookups can return null.
        HashMap<Integer, Double> angles = new HashMap<>();
        List<Point> cornerPoints = new ArrayList<>();
        // The first point is always kept. An empty list throws here.
        cornerPoints.add(points.get(0));

        // All angles are computed before any are removed. The two endpoints always get 0, so a
        // non-negative angleEps never makes them corners.
        for (int i = 0; i < points.size(); i++) {
            angles.put(i, getAngleAtPoint(points, i, SLOPE_LINE_POINTS));
        }

        for (int j = 0; j < points.size(); j++) {
            // A null angle means an earlier corner's buffer already removed this point.
            if (angles.get(j) != null && angles.get(j) > angleEps) {
                boolean bestAngle = true;
                // This scans backward while neighbours are within cornerBuffer meters. Any
                // neighbour whose angle is nearer 90 degrees wins, even one below angleEps. With
                // equal distance from 90 (e.g. 80 and 100), both stay best.
                for (int k = j - 1; k >= 0 && GeometryUtils.measureDistanceBetweenPointsInMeters(points.get(j), points.get(k)) < cornerBuffer; k--) {
                    // The angle nearest a right angle is the preferred corner within a buffer.
                    if (angles.get(k) != null && Math.abs( angles.get(k) - 90) < Math.abs(angles.get(j) - 90)) {
                        bestAngle = false;
                    }
                }
                for (int k = j + 1; k <= points.size()-1 && GeometryUtils.measureDistanceBetweenPointsInMeters(points.get(j), points.get(k)) < cornerBuffer; k++) {
                    if (angles.get(k) != null && Math.abs( angles.get(k) - 90) < Math.abs(angles.get(j) - 90)) {
                        bestAngle = false;
                    }
                }
                if (bestAngle) {
                    if (cornersOnly) {
                        cornerPoints.add(points.get(j));
                    } else {
                        // This clears neighbours inside the buffer but leaves j itself. The bounds
                        // n > 0 and n < size-1 spare the endpoints, which are added separately.
                        for (int n = j - 1; n > 0 && GeometryUtils.measureDistanceBetweenPointsInMeters(points.get(j), points.get(n)) < cornerBuffer; n--) {
                            angles.remove(n);
                        }
                        for (int n = j + 1; n < points.size()-1 && GeometryUtils.measureDistanceBetweenPointsInMeters(points.get(j), points.get(n)) < cornerBuffer; n++) {
                            angles.remove(n);
                        }
                    }
                }
            }
        }

        // Every interior point still keyed is kept, including ordinary points that lie outside all
        // corner buffers.
        if (!cornersOnly) {
            for (int k = 1; k < points.size() - 1; k++) {
                if (angles.containsKey(k)) {
                    cornerPoints.add(points.get(k));
                }
            }
        }

        // The last point is always kept. A one-point list returns that point twice.
        cornerPoints.add(points.get(points.size() - 1));
        return cornerPoints;
    }

    /**
     * Get the angle between the two slopes leading into and out of the given point. Intended to help find corners.
     *
     * @param points    list of points to analyse
     * @param point     index of the point to examine
     * @param numPoints number of points to use to determine each slope
     * @return angle between the two slopes in degrees, taken as the absolute value of the difference between their
     * slopes' arctangents. It is based on a grid calculated directly from the points' coordinates.
     */
    private static double getAngleAtPoint(List<Point> points, int point, int numPoints) {
        List<Point> approach = approachLine(points, point, numPoints);
        List<Point> exit = exitLine(points, point, numPoints);

        // At either end of the list, one side has a single point and no slope, so the angle is
        // reported as 0.
        if (approach.size() < 2 || exit.size() < 2) {
            // One of these angles is undefined: a slope cannot be directly determined.
            return 0;
        }

        double m1 = approximateSlope(approach);
        double m2 = approximateSlope(exit);

        // atan2(1, m) maps a slope to an angle in (0, 180): slope 0 gives 90, slope 1 gives 45, so
        // the turn between them is 45. Slopes ignore direction, so a reversal measures 0. An
        // infinite slope gives 0 or 180. A NaN slope yields NaN, which never exceeds angleEps.
        double angle1 = Math.atan2(1, m1);
        double angle2 = Math.atan2(1, m2);
        return Math.abs(Math.toDegrees(angle1 - angle2));
    }

    /**
     * Use this to consider the slope of the approach to a destination point.
     *
     * @param points  list of points on the line
     * @param current index of the point to consider approaching
     * @param num     approximate number of previous points to add to the resultant slope line
     * @return list of points that makes the slope line whose slope will be measured
     */
    private static List<Point> approachLine(List<Point> points, int current, int num) {
        List<Point> line = new ArrayList<>();
        // With num = 2, this collects current-2, current-1, current in that order. Indices off the
        // list are skipped, so the line is shorter near the start.
        for (; num >= 0; num--) {
            if (current - num >= 0 && current - num < points.size()) {
                line.add(points.get(current - num));
            }
        }
        return line;
    }

    /**
     * Use this to consider the slope of the line leading away from a destination point.
     *
     * @param points  list of points on the line
     * @param current index of the point to consider leaving
     * @param num     number of the following point that will be added to the resultant slope line
     * @return list of points that makes the slope line whose slope will be measured
     */
    private static List<Point> exitLine(List<Point> points, int current, int num) {
        List<Point> line = new ArrayList<>();
        // With num = 2, this collects current, current+1, current+2. Indices past the end are
        // skipped.
        for (int i = 0; i <= num; i++) {
            if (current + i >= 0 && current + i < points.size()) {
                line.add(points.get(current + i));
            }
        }
        return line;
    }

    /**
     * Straightforward linear least-squares approximation to the slope of a line.
     *
     * @param points list of points that make up the line
     * @return approximate slope of the line
     */
    private static double approximateSlope(List<Point> points) {

        // Calculate the means of x and y using Welford's method.

        double xbar = 0, ybar = 0;
        double sumXX = 0, sumXY = 0;

        int n = 0;
        // Each point's deviation from the running mean is weighted by n/(n+1), so the sums end as
        // deviations from the final mean. For (0,0),(1,1),(2,2), sumXX = sumXY = 2, giving slope
        // 1.
        for (Point point : points) {
            // Seeding the means with the first point makes its own deviation 0.
            if (n == 0) {
                xbar = point.getX();
                ybar = point.getY();
            }
            double fact1 = 1 + n;
            double fact2 = (double)n / (1 + n);
            double dx = point.getX() - xbar;
            double dy = point.getY() - ybar;
            sumXX += dx * dx * fact2;
            sumXY += dx * dy * fact2;
            xbar += dx / fact1;
            ybar += dy / fact1;
            n += 1;
        }

        // Equal x values make sumXX 0, giving an infinite or NaN slope.
        return sumXY / sumXX;
    }

}

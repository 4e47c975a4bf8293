package net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

/**
 * Performs linear interpolation of a list of points.
 */
public class LinearInterpolation extends Interpolation {
    private static final int MAX_INTERPOLATION_POINTS = 50;

    private static final double DEFAULT_THRESHOLD = 100;

    private double threshold;

    /**
     * Create a new LinearInterpolation object with a default threshold of {@value DEFAULT_THRESHOLD}.
     */
    public LinearInterpolation() {
        this(DEFAULT_THRESHOLD);
    }

    /**
     * Create a new LinearInterpolation object with the specified threshold.
     * @param threshold The distance, in degrees, between two interpolated points.
     */
    public LinearInterpolation(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Do the actual work of interpolating a list of points.
     * @param points The list of points to interpolate.
     * @return The interpolated list of points.
     */
    @Override
    protected List<Point> apply(List<Point> points) {
        // The threshold is compared with the larger side of the bounding box of all points, not
        // with individual segment lengths. Units are those of the coordinates.
        Envelope envelope = new Envelope(null);

        for (Point point : points) {
            envelope.include(point);
        }

        double maxLength = Math.max(envelope.getWidth(), envelope.getHeight());

        if (maxLength <= threshold) {
            return points;
        }

        // Example: a box 450 wide with threshold 100 gives ceil(4.5) = 5 pieces, so the step is
        // 90.
        double ratio = 1.0 / Math.min(MAX_INTERPOLATION_POINTS, Math.ceil(maxLength / threshold));
        maxLength *= ratio;

        List<Point> result = new ArrayList<Point>();

        Point lastPoint = null;
        for (Point point : points) {
            if (lastPoint != null) {
                result.addAll(apply(lastPoint, point, maxLength));
            }
            lastPoint = point;
        }

        // Adds the end of the last segment, which apply(start, end, maxLength) never includes.
        result.add(lastPoint);

        return result;
    }

    private List<Point> apply(Point start, Point end, double maxLength) {
        List<Point> result = new ArrayList<Point>();

        result.add(start);

        // Cloned so that moving the cursor leaves the caller's start point, already in the result,
        // unchanged.
        start = (Point) start.clone();

        double distance = distance(start, end);
        // cuts is the number of inserted points. Example: distance 300 and step 90 give 4 cuts,
        // and the vector is delta / 5, making 5 equal parts of 60. A zero-length segment gives 0
        // cuts and returns only the start.
        int cuts = (int) Math.ceil(distance/maxLength);
        double[] vector = null;

        for (int i = 0; i < cuts; i++) {
            if (vector == null) {
                vector = new double[2];
                vector[0] = (end.getX() - start.getX()) / ((double) cuts + 1.0);
                vector[1] = (end.getY() - start.getY()) / ((double) cuts + 1.0);
            }

            start.setX(start.getX() + vector[0]);
            start.setY(start.getY() + vector[1]);

            result.add(start);

            // A fresh clone each pass keeps every added point a separate object.
            start = (Point) start.clone();
        }

        return result;
    }

    /**
     * Calculate the Cartesian distance between two points.
     * @param start The first Point.
     * @param end The second Point.
     * @return The distance between Point A and Point B.
     */
    public static double distance(Point start, Point end) {
        double dx = start.getX() - end.getX();
        double dy = start.getY() - end.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }
}

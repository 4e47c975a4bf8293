package net.dorroria.ccps.obj.panel.map.geometry.utils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;

/**
 * Geometry classes to help simplify some objects.
 */
public class Simplifier {

    /**
     * Simplify a geometry using the Douglas-Peucker algorithm with the X tolerance.
     *
     * @param toleranceInX length of the ground represented in between one grid point or pixel along the X axis
     * @param toleranceInY length of the ground represented in between one grid point or pixel along the Y axis
     * @param geometry  to simplify. The given geometry will not be altered.
     * @return simplified geometry
     */
    public static Geometry simplify(double toleranceInX, double toleranceInY, Geometry geometry) {
        // The copy is modified, never the input geometry.
        Geometry result = (Geometry) geometry.clone();
        // LinearRing must be tested before LineString, since a ring is also a LineString.
        if (geometry instanceof Envelope) {
            //no need to simplify already-simple bounding boxes
        } else if (geometry instanceof LinearRing) {
            // This only runs for a Polygon that also passes the LinearRing test. Each hole is
            // simplified on its own.
            if (geometry instanceof Polygon) {
                // A HashSet does not keep the holes' original order.
                HashSet<Geometry> holes = new HashSet<>();
                for (Geometry hole : ((Polygon) geometry).getHoles()) {
                    Geometry simpleHole = simplify(toleranceInX, toleranceInY, hole);
                    holes.add(simpleHole);
                    ((Polygon) result).setHoles(holes);
                }
            }
            List<Point> points = ((LinearRing) result).getPoints();
            // Only toleranceInX is applied. toleranceInY is only passed on to nested calls.
            List<Point> newPoints = DouglasPeucker(points, toleranceInX);
            ((LinearRing) result).setPoints(newPoints);
        } else if (geometry instanceof LineString) {
            List<Point> points = ((LineString) result).getPoints();
            List<Point> newPoints = DouglasPeucker(points, toleranceInX);
            ((LineString) result).setPoints(newPoints);
        } else if (geometry instanceof Point)
        {
            //no need to simplify a point
        } else if (geometry instanceof MultiGeometry) {
            // The member geometries' order is not kept.
            HashSet<Geometry> geoms = new HashSet<>();
            for (Geometry geom : ((MultiGeometry) geometry).getGeometries()) {
                geoms.add(simplify(toleranceInX, toleranceInY, geom));
            }
            ((MultiGeometry) result).setGeometries(geoms);
        }
        return result;
    }

    /**
     * Get perpendicular distance from a point to a line
     *
     * @param point  The point to be measured from
     * @param start  The first point of the line segment being measured to
     * @param end   The last point of the line segment being measured to
     * @return The perpendicular distance to the line.
     */
    public static double PointLineDistance(Point point, Point start, Point end) {
        // A degenerate segment (ends within 1e-11) falls back to the plain distance to start.
        if (start.equals(end, 0.00000000001)) {
            return Math.sqrt((point.getX() - start.getX()) * (point.getX() - start.getX()) + ((point.getY() - start.getY()) * (point.getY() - start.getY())));
        }
        // This is the cross-product magnitude over the segment length, the distance to the
        // infinite line. For example, point (0,1) and segment (0,0)-(2,0) give 2 / 2 = 1.
        double n = Math.abs((end.getX() - start.getX()) * (start.getY() - point.getY())
                - (start.getX() - point.getX()) * (end.getY() - start.getY()));
        double d = Math.sqrt((end.getX() - start.getX()) * (end.getX() - start.getX()) + (end.getY() - start.getY()) * (end.getY() - start.getY()));

        return n / d;

    }

    /**
     * Private class for Douglas-Peucker.
     */
    private static class Pair<L, R> {

        private final L left;

        private final R right;

        public Pair(L left, R right) {
            this.left = left;
            this.right = right;
        }

        public L getLeft() {
            return left;
        }

        public R getRight() {
            return right;
        }

        @Override
        public int hashCode() {
            // With XOR, (a,b) and (b,a) hash alike.
            return left.hashCode() ^ right.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pair)) {
                return false;
            }
            Pair<?, ?> pairo = (Pair<?, ?>) o;
            return this.left.equals(pairo.getLeft()) && this.right.equals(pairo.getRight());
        }

    }

    /**
     * An explicit stack replaces recursion, so depth does not grow with the point count.
     */
    public static BitSet DouglasPeucker(List<Point> points, int startIndex, int lastIndex, double epsilon) {
        Stack<Pair<Integer, Integer>> stk = new Stack<>();
        Pair<Integer, Integer> startEnd = new Pair<>(startIndex, lastIndex);
        stk.push(startEnd);
        int globalStartIndex = startIndex;
        BitSet bitArray = new BitSet(lastIndex - startIndex + 1);

        // Every point starts as kept. A span is cleared only when all its interior points lie
        // within epsilon.
        bitArray.set(0, lastIndex - startIndex + 1, true);

        while (stk.size() > 0) {
            startIndex = stk.peek().getLeft();
            lastIndex = stk.peek().getRight();
            stk.pop();

            double dmax = 0;
            int index = startIndex;

            // Only interior points still marked kept are measured. The span ends are never removed
            // here.
            for (int i = index + 1; i < lastIndex; i++) {
                if (bitArray.get(i)) {
                    double d = PointLineDistance(points.get(i), points.get(startIndex), points.get(lastIndex));
                    if (d > dmax) {
                        index = i;
                        dmax = d;
                    }
                }
            }
            // A distance exactly equal to epsilon counts as close enough. The farthest point ends
            // one half and starts the other, so it stays kept.
            if (dmax > epsilon) {
                stk.push(new Pair<>(startIndex, index));
                stk.push(new Pair<>(index, lastIndex));
            } else {
                for (int i = startIndex + 1; i < lastIndex; i++) {
                    bitArray.set(i - globalStartIndex, false);
                }
            }
        }
        return bitArray;
    }

    public static List<Point> DouglasPeucker(List<Point> points, double epsilon) {
        // An empty list gives an empty result. One or two points come back unchanged.
        BitSet bitArray = DouglasPeucker(points, 0, points.size() - 1, epsilon);
        ArrayList<Point> resList = new ArrayList<>();
        int n = points.size();
        for (int i = 0; i < n; i++) {
            if (bitArray.get(i)) {
                resList.add(points.get(i));
            }
        }
        return resList;
    }

}

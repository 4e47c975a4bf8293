package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.mapview.math.PointD;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * An Envelope is a quadrilateral with no holes. An Envelope's edges are
 * always parallel to the axes of the coordinate system.
 */
public class Envelope extends Quadrilateral implements CCPSLoadable {
    private static final long serialVersionUID = -5229471030832195613L;
    
    private static final Logger LOG = LoggerFactory.getLogger();

    static final String TYPE = "Envelope";

    /**
     * Writing these fields directly does not refresh the inherited points list.
     */
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    /**
     * Leaves all four bounds at 0.0 and srs unset, not in the empty state the other constructors
     * use.
     */
    protected Envelope() {
    }

    /**
     * Starts empty, with min at Double.MAX_VALUE and max at -Double.MAX_VALUE, so the first
     * included point becomes both bounds. While empty, width and height are negative infinity
     * because the subtraction overflows, and getArea() returns positive infinity.
     */
    public Envelope(SRS srs) {
        super(srs);
        this.srs = srs;
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
    }

    public Envelope(SRS srs, Set<Geometry> includedGeometries) {
        super(srs);
        this.srs = srs;
        // Start empty so that the included geometries alone define the bounds
        minX = Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        for (Geometry includedGeometry : includedGeometries) {
            include(includedGeometry);
        }
    }

    public Envelope(SRS srs, Point ll, Point ur) {
        this(srs, ll.getX(), ll.getY(), ur.getX(), ur.getY());
    }

    /**
     * Bounds given in the wrong order are swapped with a warning, so reversed corners still give
     * min <= max on each axis.
     */
    public Envelope(SRS srs, double minX, double minY, double maxX, double maxY) {
        super(srs);
        if (minX > maxX) {
            double tmp = maxX;
            maxX = minX;
            minX = tmp;
            LOG.warn(Envelope.class, "The minimum X value was greater than the maximum X value, swapping values.");
        }
        if (minY > maxY) {
            double tmp = maxY;
            maxY = minY;
            minY = tmp;
            LOG.warn(Envelope.class, "The minimum Y value was greater than the maximum Y value, swapping values.");
        }

        this.srs = srs;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * include() is a generic way of saying "include geometry in me".
     */
    @ScriptCallable
    public final void include(Geometry geometry) {
        // A null geometry is ignored. Envelope is tested first so its bounds are merged directly.
        // Any type not listed throws IllegalArgumentException.
        if (geometry == null) {
            return;
        }
        if (geometry instanceof Envelope) {
            include((Envelope) geometry);
        } else if (geometry instanceof Point) {
            include((Point) geometry);
        } else if (geometry instanceof LineString) {
            include((LineString) geometry);
        } else if (geometry instanceof Polygon) {
            include((Polygon) geometry);
        } else if (geometry instanceof Mesh) {
            include((Mesh) geometry);
        } else if (geometry instanceof MultiGeometry) {
            include((MultiGeometry) geometry);
        } else {
            throw new IllegalArgumentException("Class " + geometry.getClass() + " not supported.");
        }
        // Only include(Geometry) rebuilds the inherited points list.
        updateLineStringPoints();
    }

    /**
     * Stores a closed ring of five points: upper-left, lower-left, lower-right, upper-right, then
     * upper-left again.
     */
    private void updateLineStringPoints() {
        Point one = new Point(srs, minX, maxY);
        Point two = new Point(srs, minX, minY);
        Point three = new Point(srs, maxX, minY);
        Point four = new Point(srs, maxX, maxY);

        points = new ArrayList<Point>();
        points.add(one);
        points.add(two);
        points.add(three);
        points.add(four);
        points.add(one);
    }

    /**
     * An empty envelope leaves the bounds unchanged, since its starting values lose every min and
     * max comparison.
     */
    private void include(Envelope envelope) {
        maxX = Math.max(maxX, envelope.maxX);
        maxY = Math.max(maxY, envelope.maxY);
        minX = Math.min(minX, envelope.minX);
        minY = Math.min(minY, envelope.minY);
    }

    private void include(Point point) {
        if (point != null) {
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
        }
    }
    
    @ScriptCallable
    public void include(PointD point) {
        if (point != null) {
            maxX = Math.max(maxX, point.x);
            maxY = Math.max(maxY, point.y);
            minX = Math.min(minX, point.x);
            minY = Math.min(minY, point.y);
        }
    }

    @Override
    public List<Point> getPointList() {
        List<Point> points = new ArrayList<Point>();
        points.add(new Point(srs, minX, minY));
        points.add(new Point(srs, minX, maxY));
        points.add(new Point(srs, maxX, maxY));
        points.add(new Point(srs, maxX, minY));
        return points;
    }

    private void include(LineString lineString) {
        if (lineString.getPoints() != null) {
            for (Point point : lineString.getPoints()) {
                include(point);
            }
        }
    }

    /**
     * Only the shell widens the bounds; holes are not read.
     */
    private void include(Polygon polygon) {
        if (polygon.getShell() != null) {
            include(polygon.getShell());
        }
    }

    private void include(Mesh mesh) {
        LinearRing perimeter = mesh.getPerimeter();
        if (perimeter != null) {
            include(perimeter);
        }
    }

    /**
     * Goes through the public include so nested multi-geometries recurse; the ring is rebuilt
     * after each member.
     */
    private void include(MultiGeometry multiGeometry) {
        for (Geometry geometry : multiGeometry.getGeometries()) {
            include(geometry);
        }
    }

    public void setMinXValue(double minX) {
        setMinX(minX);
    }

    public void setMinYValue(double minY) {
        setMinY(minY);
    }

    public void setMaxXValue(double maxX) {
        setMaxX(maxX);
    }

    public void setMaxYValue(double maxY) {
        setMaxY(maxY);
    }

    @ScriptCallable
    public double getMinX() {
        return minX;
    }

    /**
     * Setters store the value as given, with no swap or ordering check.
     */
    public void setMinX(double minX) {
        this.minX = minX;
    }

    @ScriptCallable
    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    @ScriptCallable
    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    @ScriptCallable
    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }

    /**
     * LinearRing is tested before LineString so a ring takes the ring test, which also catches a
     * ring enclosing the envelope. Types not listed, Mesh included, throw
     * IllegalArgumentException.
     */
    public boolean intersects(Geometry geometry) {
        if (geometry instanceof Point) {
            return intersects((Point) geometry);
        } else if (geometry instanceof Envelope) {
            return intersects((Envelope) geometry);
        } else if (geometry instanceof LinearRing) {
            return intersects((LinearRing) geometry);
        } else if (geometry instanceof LineString) {
            return intersects((LineString) geometry);
        } else if (geometry instanceof Polygon) {
            return intersects(((Polygon) geometry).getShell());
        } else if (geometry instanceof MultiGeometry) {
            return intersects((MultiGeometry) geometry);
        } else {
            throw new IllegalArgumentException("Class " + geometry.getClass() + " not supported.");
        }
    }

    /**
     * True as soon as one member intersects. A member that throws, such as one of an unsupported
     * type, ends the search with false even if a later member would intersect.
     */
    private boolean intersects(MultiGeometry multiGeometry) {
        for (Geometry geometry : multiGeometry.getGeometries()) {
            try {
                if (!intersects(geometry)) {
                    continue;
                }
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * Any vertex inside is enough. Otherwise each segment is tested against the four edge lines,
     * limited to each edge's span. Example: segment (0,5)-(10,5) against x 2..4, y 0..10 has no
     * vertex inside, but meets x = 2 at y = 5.
     */
    private boolean intersects(LineString lineString) {
        for (Point point : lineString.getPoints()) {
            if (contains(point)) {
                return true;
            }
        }

        // A line string with fewer than two points skips this loop.
        for (int i = 0; i < lineString.getPoints().size() - 1; i++) {
            Point point1 = lineString.getPoints().get(i);
            Point point2 = lineString.getPoints().get(i + 1);

            Double temp;
            temp = getIntersectionWithVertical(point1, point2, minX);
            if (temp != null && (between(temp, minY, maxY))) {
                return true;
            }
            temp = getIntersectionWithVertical(point1, point2, maxX);
            if (temp != null && (between(temp, minY, maxY))) {
                return true;
            }
            temp = getIntersectionWithHorizontal(point1, point2, minY);
            if (temp != null && (between(temp, minX, maxX))) {
                return true;
            }
            temp = getIntersectionWithHorizontal(point1, point2, maxY);
            if (temp != null && (between(temp, minX, maxX))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Touching edges count as intersecting, because only strict comparisons reject.
     */
    private boolean intersects(Envelope envelope) {
        if (minX > envelope.maxX) {
            return false;
        } else if (maxX < envelope.minX) {
            return false;
        } else if (minY > envelope.maxY) {
            return false;
        } else if (maxY < envelope.minY) {
            return false;
        }
        return true;
    }

    /**
     * Intersects with a point means="is contained" or="is on the edge"
     */
    private boolean intersects(Point point) {
        if (contains(point)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a narrowed copy and leaves this envelope unchanged. A clip bound replaces the
     * current one only when its distance to the opposite edge is less than the current width.
     * Example: 0..10 clipped to 2..8 gives |10 - 2| = 8 < 10 and |8 - 0| = 8 < 10, so the result
     * is 2..8. Clipped to -5..12, both distances exceed 10 and the bounds stay 0..10.
     */
    public Envelope clip(double minX, double minY, double maxX, double maxY) {
        Envelope ev = (Envelope) clone();
        if (Math.abs(getMaxX() - getMinX()) > Math.abs(getMaxX() - minX)) {
            ev.setMinX(minX);
        }
        if (Math.abs(getMaxX() - getMinX()) > Math.abs(maxX - getMinX())) {
            ev.setMaxX(maxX);
        }
        if (Math.abs(getMaxY() - getMinY()) > Math.abs(getMaxY() - minY)) {
            ev.setMinY(minY);
        }
        if (Math.abs(getMaxY() - getMinY()) > Math.abs(maxY - getMinY())) {
            ev.setMaxY(maxY);
        }
        return ev;
    }
    
    public Envelope clip(Envelope clipRegion) {
        return clip(clipRegion.getMinX(), clipRegion.getMinY(), clipRegion.getMaxX(), clipRegion.getMaxY());
    }

    /**
     * Three stages. An envelope corner inside the ring covers a ring that encloses the envelope. A
     * ring vertex inside the envelope covers the reverse. Edge crossings cover the rest.
     */
    private boolean intersects(LinearRing linearRing) {
        for (Point point : getPoints()) {
            if (linearRing.contains(point)) {
                return true;
            }
        }

        for (Point point : linearRing.getPoints()) {
            if (contains(point)) {
                return true;
            }
        }

        List<Point> points = linearRing.getPoints();
        for (int i = 0; i < points.size(); i++) {
            Point point1 = points.get(i);
            // The modulo pairs the last vertex with the first, so the closing edge is tested even
            // when the ring does not repeat its first point.
            Point point2 = points.get((i + 1) % points.size());

            Point envPoint1 = new Point(point1.getSrs(), minX, minY);
            Point envPoint2 = new Point(point1.getSrs(), minX, maxY);
            Point envPoint3 = new Point(point1.getSrs(), maxX, maxY);
            Point envPoint4 = new Point(point1.getSrs(), maxX, minY);

            if (linesIntersect(point1, point2, envPoint1, envPoint2)) {
                return true;
            }
            if (linesIntersect(point1, point2, envPoint2, envPoint3)) {
                return true;
            }
            if (linesIntersect(point1, point2, envPoint3, envPoint4)) {
                return true;
            }
            if (linesIntersect(point1, point2, envPoint4, envPoint1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * <p>
     * Robust Line segment intersection find.</p>
     */
    public static boolean linesIntersect(Point line1End1, Point line1End2, Point line2End1, Point line2End2) {
        // Two segments meet when each one's endpoints are not strictly on the same side of the
        // other. A product of 0 lets touching endpoints and colinear overlap count as
        // intersecting.
        return ((relativeCCW(line1End1.getX(), line1End1.getY(), line1End2.getX(), line1End2.getY(), line2End1.getX(), line2End1.getY())
            * relativeCCW(line1End1.getX(), line1End1.getY(), line1End2.getX(), line1End2.getY(), line2End2.getX(), line2End2.getY()) <= 0)
            && (relativeCCW(line2End1.getX(), line2End1.getY(), line2End2.getX(), line2End2.getY(), line1End1.getX(), line1End1.getY())
                * relativeCCW(line2End1.getX(), line2End1.getY(), line2End2.getX(), line2End2.getY(), line1End2.getX(), line1End2.getY()) <= 0));
    }

    /**
     * <p>
     * Returns an indicator of where the specified point (px,py) lies with
     * respect to the line segment from (x1,y1) to (x2,y2). The return value can
     * be either 1, -1, or 0 and indicates in which direction the specified line
     * must pivot around its first end point, (x1,y1), in order to point at the
     * specified point (px,py).
     *  A return value of 1 indicates that the line segment must turn in the
     * direction that takes the positive X axis towards the negative Y axis. In
     * the default coordinate system used by Java 2D, this direction is
     * counterclockwise.</p>
     *
     * <p>
     *  A return value of -1 indicates that the line segment must turn in the
     * direction that takes the positive X axis towards the positive Y axis. In
     * the default coordinate system, this direction is clockwise.</p>
     *
     * <p>
     *  A return value of 0 indicates that the point lies exactly on the line
     * segment. Note that an indicator value of 0 is rare and not useful for
     * determining colinearity because of floating point rounding issues.</p>
     *
     * <p>
     *  If the point is colinear with the line segment, but not between the end
     * points, then the value will be -1 if the point lies "beyond (x1,y1)" or 1
     * if the point lies "beyond (x2,y2)".</p>
     *
     * @param x1 the X coordinate of the start point of the specified line
     * segment
     * @param y1 the Y coordinate of the start point of the specified line
     * segment
     * @param x2 the X coordinate of the end point of the specified line segment
     * @param y2 the Y coordinate of the end point of the specified line segment
     * @param px the X coordinate of the specified point to be compared with the
     * specified line segment
     * @param py the Y coordinate of the specified point to be compared with the
     * specified line segment
     * @return an integer that indicates the position of the third specified
     * coordinates with respect to the line segment formed by the first two
     * specified coordinates.
     */
    public static int relativeCCW(double X1, double Y1, double X2, double Y2, double PX, double PY) {
        // Translates so (X1,Y1) is the origin; ccw is then the cross product of the point against
        // the segment. Example: segment (0,0)-(1,0) and point (0,1) give 0*0 - 1*1 = -1.
        X2 -= X1;
        Y2 -= Y1;
        PX -= X1;
        PY -= Y1;
        double ccw = PX * Y2 - PY * X2;
        if (ccw == 0.0) {
            // The point is colinear, classify based on which side of
            // the segment the point falls on.  We can calculate a
            // relative value using the projection of PX,PY onto the
            // segment - a negative value indicates the point projects
            // outside of the segment in the direction of the particular
            // endpoint used as the origin for the projection.
            ccw = PX * X2 + PY * Y2;
            // Colinear examples with segment (0,0)-(1,0): point (2,0) projects to 2, then to 1
            // after shifting to the far end, giving 1. Point (0.5,0) gives 0.5, then -0.5, which
            // is clamped to 0. Point (-1,0) projects to -1, giving -1.
            if (ccw > 0.0) {
                // Reverse the projection to be relative to the original X2,Y2
                // X2 and Y2 are simply recalculated
                PX -= X2;
                PY -= Y2;
                ccw = PX * X2 + PY * Y2;
                if (ccw < 0.0) {
                    ccw = 0.0;
                }
            }
        }
        return (ccw < 0.0) ? -1 : ((ccw > 0.0) ? 1 : 0);
    }

    @Override
    public Set<Geometry> intersect(Geometry geometry, Set<Geometry> result) {
        if ((geometry instanceof Envelope) || (geometry instanceof Point) || (geometry instanceof LinearRing)) {
            result.add(geometry);
            return result;
        } else if (geometry instanceof LineString) {
            return intersect((LineString) geometry, result);
        } else if ((geometry instanceof Polygon) || (geometry instanceof MultiGeometry) || (geometry instanceof Mesh)) {
            result.add(geometry);
            return result;
        } else {
            throw new IllegalArgumentException("Class " + geometry.getClass() + " not supported.");
        }
    }

    /**
     * Cuts the line string into the pieces that lie inside this envelope. Each time the walk
     * leaves, the open piece is closed with its exit point and added. Each time it enters, a new
     * piece starts with the entry point. A segment with both ends outside that still crosses
     * becomes its own piece, made of its crossing points. An empty line string adds nothing.
     */
    private Set<Geometry> intersect(LineString lineString, Set<Geometry> result) {
        List<Point> points = new ArrayList<Point>();
        Point lastPoint = null;
        boolean inside = false;
        for (Point currentPoint : lineString.getPoints()) {
            if (lastPoint == null) {
                inside = contains(currentPoint);
                if (inside) {
                    points.add(currentPoint);
                }
            } else if (inside) {
                if (contains(currentPoint)) {
                    points.add(currentPoint);
                } else {
                    for (Point intersectionPoint : intersection(lastPoint, currentPoint)) {
                        points.add(intersectionPoint);
                    }
                    if (!points.isEmpty()) {
                        LineString newLineString = new LineString(lineString.getSrs());
                        newLineString.setPoints(new ArrayList<Point>(points));
                        result.add(newLineString);
                        points.clear();
                    }
                    inside = false;
                }
            } else {
                if (contains(currentPoint)) {
                    for (Point intersectionPoint : intersection(lastPoint, currentPoint)) {
                        points.add(intersectionPoint);
                    }
                    points.add(currentPoint);
                    inside = true;
                } else {
                    List<Point> intersects = intersection(lastPoint, currentPoint);
                    if (intersects.size() > 0) {
                        LineString newLineString = new LineString(lineString.getSrs());
                        newLineString.setPoints(intersects);
                        result.add(newLineString);
                    }
                }
            }
            lastPoint = currentPoint;
        }
        if (!points.isEmpty()) {
            LineString newLineString = new LineString(lineString.getSrs());
            newLineString.setPoints(points);
            result.add(newLineString);
        }
        return result;
    }

    /**
     * Returns where segment point1–point2 crosses the envelope boundary, ordered by distance from
     * point1 so the points follow the direction of travel. Returns an empty list when both ends
     * are inside, and throws RuntimeException when more than two distinct crossings are found.
     */
    private List<Point> intersection(Point point1, Point point2) {
        // A crossing at a corner is found by two edges; the set keeps one of each as far as
        // Point's equals and hashCode treat them as equal.
        Set<Point> intersections = new HashSet<Point>();
        if (contains(point1) && contains(point2)) {
            return new ArrayList<Point>();
        }

        Double temp;
        temp = getIntersectionWithVertical(point1, point2, minX);
        if (temp != null && (between(temp, minY, maxY))) {
            Point point = new Point(getSrs());
            point.setX(minX);
            point.setY(temp);
            intersections.add(point);
        }
        temp = getIntersectionWithVertical(point1, point2, maxX);
        if (temp != null && (between(temp, minY, maxY))) {
            Point point = new Point(getSrs());
            point.setX(maxX);
            point.setY(temp);
            intersections.add(point);
        }
        temp = getIntersectionWithHorizontal(point1, point2, minY);
        if (temp != null && (between(temp, minX, maxX))) {
            Point point = new Point(getSrs());
            point.setX(temp);
            point.setY(minY);
            intersections.add(point);
        }
        temp = getIntersectionWithHorizontal(point1, point2, maxY);
        if (temp != null && (between(temp, minX, maxX))) {
            Point point = new Point(getSrs());
            point.setX(temp);
            point.setY(maxY);
            intersections.add(point);
        }

        if (intersections.size() == 0) {
            return new ArrayList<Point>();
        } else if (intersections.size() == 1) {
            List<Point> result = new ArrayList<Point>();
            result.addAll(intersections);
            return result;
        } else if (intersections.size() == 2) {
            Point[] intersectionArray = intersections.toArray(new Point[2]);
            // Squared distances are enough for ordering, so no square root is taken.
            double interDist1 = (intersectionArray[0].x - point1.x) * (intersectionArray[0].x - point1.x)
                + (intersectionArray[0].y - point1.y) * (intersectionArray[0].y - point1.y);
            double interDist2 = (intersectionArray[1].x - point1.x) * (intersectionArray[1].x - point1.x)
                + (intersectionArray[1].y - point1.y) * (intersectionArray[1].y - point1.y);
            if (interDist1 < interDist2) {
                List<Point> result = new ArrayList<Point>();
                result.add(intersectionArray[0]);
                result.add(intersectionArray[1]);
                return result;
            } else {
                List<Point> result = new ArrayList<Point>();
                result.add(intersectionArray[1]);
                result.add(intersectionArray[0]);
                return result;
            }
        } else {
            String message = "A line segment intersected an envelope more then twice: p1:" + point1 + " p2:" + point2 + " envelope:" + this;
            throw new RuntimeException(message);
        }
    }

    /**
     * Inclusive at both ends and accepts the bounds in either order; NaN is never between.
     */
    private boolean between(double test, double bound1, double bound2) {
        return (test <= bound1 && test >= bound2) || (test >= bound1 && test <= bound2);
    }

    /**
     * Returns the y at which the line through point1 and point2 meets the vertical line at x, or
     * null when both ends lie strictly on the same side. An end exactly on x counts as touching.
     * Example: (0,0) to (4,8) with x = 1 gives slope 2 and y = 2. A segment lying on x itself
     * gives 0 times an infinite or NaN slope, so the result is NaN and between() rejects it.
     */
    private Double getIntersectionWithVertical(Point point1, Point point2, double x) {
        double p1x = point1.x;
        double p2x = point2.x;

        if ((p1x < x && p2x < x) || (p1x > x && p2x > x)) {
            //Both to the left or both to the right - no intersection!
            return null;
        }

        double p1y = point1.y;
        double p2y = point2.y;
        double m = (p2y - p1y) / (p2x - p1x);

        return (x - p1x) * m + p1y;
    }

    /**
     * Mirror of getIntersectionWithVertical with the axes swapped: returns the x at height y, or
     * null when both ends are strictly above or strictly below.
     */
    private Double getIntersectionWithHorizontal(Point point1, Point point2, double y) {
        double p1y = point1.y;
        double p2y = point2.y;
        if ((p1y < y && p2y < y) || (p1y > y && p2y > y)) {
            //Both below or both above - no intersection!
            return null;
        }

        double p1x = point1.x;
        double p2x = point2.x;
        double m = (p2x - p1x) / (p2y - p1y);

        return (y - p1y) * m + p1x;
    }

    @Override
    public boolean contains(Point point) {
        // Points on an edge count as contained.
        if (point.x > maxX) {
            return false;
        } else if (point.x < minX) {
            return false;
        } else if (point.y > maxY) {
            return false;
        } else if (point.y < minY) {
            return false;
        }
        return true;
    }

    /**
     * contains(Geometry) returns true if this envelope "completely" contains
     * the geometry supplied as an argument. A Point is "contained" if it lies
     * inside or on the edge of the envelope. A LineString is "contained" if it
     * has points and all of them are contained. A Polygon is "contained" if its
     * shell and all its holes are contained. Any other geometry is treated as
     * contained.
     */
    public boolean contains(Geometry geometry) {
        if (geometry instanceof Point) {
            return contains((Point) geometry);
        } else if (geometry instanceof LineString) {
            LineString lineString = (LineString) geometry;
            List<Point> points = lineString.getPoints();
            if (points == null || points.isEmpty()) {
                return false;
            }
            for (Point p : lineString.getPoints()) {
                if (!contains(p)) {
                    return false;
                }
            }
        } else if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            // A null shell or hole matches no branch and so counts as contained.
            if (!contains(polygon.getShell())) {
                return false;
            }
            Collection<Geometry> holes = polygon.getHoles();
            if (holes != null && !holes.isEmpty()) {
                for (Geometry hole : holes) {
                    if (!contains(hole)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @ScriptCallable
    @Override
    public String toString() {
        // This format is read back by fromString, for example "Envelope[SRS:<srs> MaxX:10.0
        // MaxY:5.0 MinX:0.0 MinY:0.0]". The key constants must stay in step with getNamedDouble.
        String result = new StringBuilder().append(Envelope.TYPE).append("[").append("SRS:").append(srs).append(" ").append(Envelope.MAX_X).append(maxX).append(" ").append(Envelope.MAX_Y).append(maxY).append(" ").append(Envelope.MIN_X).append(minX).append(" ").append(Envelope.MIN_Y).append(minY).append("]").toString();
        return result;
    }

    @Override
    public Object clone() {
        Envelope result = new Envelope(srs);
        result.maxX = maxX;
        result.maxY = maxY;
        result.minX = minX;
        result.minY = minY;
        return result;
    }

    public static Envelope fromString(String string) {
        if (!Envelope.TYPE.equals(getType(string))) {
            throw new IllegalArgumentException("The string '" + string + "' is not an Envelope.");
        }
        // The constructor swaps reversed bounds, so a string with MinX above MaxX still yields min
        // <= max.
        return new Envelope(SRS.valueOf(getSrs(string)), getMinX(string), getMinY(string), getMaxX(string), getMaxY(string));
    }

    protected static double getMaxX(String string) {
        return getNamedDouble(MAX_X, string);
    }

    protected static double getMaxY(String string) {
        return getNamedDouble(MAX_Y, string);
    }

    protected static double getMinX(String string) {
        return getNamedDouble(MIN_X, string);
    }

    protected static double getMinY(String string) {
        return getNamedDouble(MIN_Y, string);
    }

    protected static double getNamedDouble(String key, String string) {
        // indexOf gives -1 for a missing key, which makes beginIndex equal to key.length() - 1.
        int beginIndex = string.indexOf(key) + key.length();
        if (beginIndex == (key.length() - 1)) {
            throw new IllegalArgumentException("The string '" + string + "' does not contain the key '" + key + "'");
        }
        // The value ends at the next space, else at ']', else at the end of the string;
        // "MinY:3.5]" yields "3.5".
        int endIndex = string.indexOf(" ", beginIndex);
        if (endIndex == -1) {
            endIndex = string.indexOf("]", beginIndex);
        }
        if (endIndex == -1) {
            endIndex = string.length();
        }
        String valueString = string.substring(beginIndex, endIndex);
        return Double.parseDouble(valueString);
    }

    private static final String MAX_X = "MaxX:";
    private static final String MAX_Y = "MaxY:";
    private static final String MIN_X = "MinX:";
    private static final String MIN_Y = "MinY:";

    @Override
    public double getArea() {
        return (maxX - minX) * (maxY - minY);
    }

    @Override
    public double getVolume() {
        return 0;
    }

    /**
     * @return the centre point of the envelope.
     */
    @ScriptCallable
    @Override
    public Point getCentroid() {
        double width = maxX - minX;
        double height = maxY - minY;

        return new Point(srs, minX + width / 2.0, minY + height / 2.0);
    }

    @Override
    public List<Point> getPoints() {
        // Same corner order as the ring built in updateLineStringPoints, but with four points and
        // the first not repeated.
        List<Point> points = new ArrayList<Point>();
        points.add(new Point(srs, minX, maxY));
        points.add(new Point(srs, minX, minY));
        points.add(new Point(srs, maxX, minY));
        points.add(new Point(srs, maxX, maxY));
        return points;
    }

    @Override
    public void setPoints(List<Point> points) {
        // The first point resets the bounds to itself and later points extend them; an empty list
        // leaves the bounds unchanged.
        boolean first = true;
        for (Point point : points) {
            if (first) {
                minX = maxX = point.x;
                minY = maxY = point.y;
                first = false;
            } else {
                include(point);
            }
        }
    }

    @Override
    public double getPerimeterLength() {
        return 2 * (maxX - minX) + 2 * (maxY - minY);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Envelope)) {
            return false;
        }
        Envelope env = (Envelope) obj;
        if (env.getSrs() == null) {
            if (srs != null) {
                return false;
            }
        } else {
            if (srs == null) {
                return false;
            }
            if (!env.getSrs().equals(srs)) {
                return false;
            }
        }
        // Each bound compares with a 1e-10 tolerance, and srs must be null on both sides or equal.
        return (Math.abs(env.maxX - maxX) < 1.0E-10) && (Math.abs(env.maxY - maxY) < 1.0E-10) && (Math.abs(env.minX - minX) < 1.0E-10) && (Math.abs(env.minY - minY) < 1.0E-10);
    }

    @Override
    public int hashCode() {
        int result = 17; // 17 is a prime number so should be good.
        if (srs != null) {
            result = 31 * result + srs.hashCode(); // 31 is a prime number, so should be good
        }
        // The cast keeps only the low 32 bits of each bit pattern.
        result = 31 * result + (int) Double.doubleToLongBits(minX);
        result = 31 * result + (int) Double.doubleToLongBits(minY);
        result = 31 * result + (int) Double.doubleToLongBits(maxX);
        result = 31 * result + (int) Double.doubleToLongBits(maxY);
        return result;
    }

}

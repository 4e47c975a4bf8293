package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A four-sided rectilinear figure.
 * <p>
 * This class is a special case of the LinearRing in that it has exactly four
 * sides. However the sides are not necesarily perpendicular to each other.
 * <p>
 * States :
 * SRS: Present
 * Points: Four points present.
 */
public class Quadrilateral extends LinearRing {

    /**
     * A ring that, once built or set through setPoints, always holds exactly four corner points.
     */
    private static final long serialVersionUID = 6657298203346334248L;
    /**
     * the string name for this type
     */
    static final String TYPE = "Quadrilateral";

    protected Quadrilateral() {
    }

    /**
     * Creates a new Quadrilateral with the specified SRS.
     *
     * @param srs The SRS defining this Quadrilateral
     */
    public Quadrilateral(SRS srs) {
        super(srs);
    }

    /**
     * Creates a new Quadrilateral with the specified SRS and corner Points.
     *
     * @param srs The SRS defining this Quadrilateral
     * @param points This Quadrilateral's corner points
     */
    public Quadrilateral(SRS srs, List<Point> points) {
        super(srs, points);
        // Runs after super because the super call must come first. A list without exactly four
        // points still ends in IllegalArgumentException.
        validatePoints(points);
    }

    /**
     * Sets this Quadrilateral's corner Points.
     *
     * @param points This Quadrilateral's corner Points
     * @throws IllegalArgumentException if the 'points' argument contains other
     * than 4 points
     */
    @Override
    public void setPoints(List<Point> points) {
        // Validates before storing, so a rejected list never replaces the current points.
        validatePoints(points);
        super.setPoints(points);
    }

    /**
     * {@inheritDoc }.
     */
    @Override
    public String toString() {
        // Shape is "Quadrilateral[SRS:<srs> POINTS:<points>]", the form fromString reads back.
        String result = "Quadrilateral" + "[SRS:" + this.srs + " "
                + "POINTS:" + this.points + "]";
        return result;
    }

    /**
     * Constructs a Quadrilateral Geometry from its String representation. The
     * String representation should be the String representation obtained from
     * the call to the toString() method.
     *
     * @see Quadrilateral#toString()
     *
     * @param string A String representing a Quadrilateral ,i.e. , the result of
     * the Quadrilateral#toString() method.
     * @return The Quadrilateral represented by this String
     * @throws IllegalArgumentException if the String does not represent a
     * Quadrilateral
     */
    public static Quadrilateral fromString(String string) {
        // Envelope strings are handed to Envelope.fromString before the type check, which would
        // otherwise reject them.
        if ("Envelope".equals(getType(string))) {
            return Envelope.fromString(string);
        }

        if (!TYPE.equals(getType(string))) {
            throw new IllegalArgumentException("The string '" + string + "' is not a Quadrilateral.");
        }

        Quadrilateral result = new Quadrilateral(SRS.valueOf(getSrs(string)));
        result.setPoints(getPoints(string));
        return result;
    }

    /**
     * {@inheritDoc }.
     */
    @Override
    public Object clone() {
        // Points go straight into the field without validatePoints, so the clone keeps whatever
        // point count the source has. Each point is cloned.
        Quadrilateral result = new Quadrilateral(srs);

        if (this.points != null) {
            result.points = new ArrayList<Point>();
            for (Point point : points) {
                result.points.add((Point) point.clone());
            }
        }
        return result;
    }

    /**
     * Returns the Point that is this Geometry's corner Point that is not
     * adjacent to the corner point returned by the 'getCornerPoint2()' method.
     * This method returns the same value as the <br>
     * <code>getPoints().getPoint(0);
     * </code><br> statement.
     *
     * @return Point that is this Geometry's corner Point that is not adjacent
     * to the corner point returned by the 'getCornerPoint2()' method or null if
     * this Geometry does not contain four Points.
     * @see #getCornerPoint2()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public Point getCornerPoint1() {
        // Null unless there are exactly four points. Corner order is cornerPoint1 = 0, vertex3 =
        // 1, cornerPoint2 = 2, vertex4 = 3.
        return points != null && points.size() == 4 ? points.get(0) : null;
    }

    /**
     * Sets the Point that is this Geometry's corner Point that is not adjacent
     * to the corner point returned by the
     * <code>getCornerPoint2()</code> method.
     *
     * @param point Point that is to be this Geometry's corner Point that is not
     * adjacent to the corner point returned by the
     * <code>getCornerPoint2()</code> method
     * @see #getCornerPoint2()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public void setCornerPoint1(Point point) {
        // Creates four empty slots first so that set(0) has an index to write into. A non-null
        // list shorter than four still throws.
        if (points == null) {
            points = newPointList();
        }
        points.set(0, point);
    }

    /**
     * Four null placeholders, so each corner setter can assign its index without the list growing.
     */
    private List<Point> newPointList() {
        List<Point> p = new ArrayList<Point>();
        p.add(null);
        p.add(null);
        p.add(null);
        p.add(null);
        return p;
    }

    /**
     * Returns the Point that is this Geometry's corner Point that is not
     * adjacent to the corner point returned by the
     * <code>getCornerPoint1()</code> method. This Point is opposite to the
     * corner Point returned by the <code>getCornerPoint1()</code> method This
     * method returns the same value as the <br><code>getPoints().getPoint(2);
     * </code><br> statement.
     *
     * @return This Geometry's corner Point that is not adjacent to the corner
     * point returned by the <code>getCornerPoint1()</code> method or null if
     * this Geometry does not contain four Points.
     * @see #getCornerPoint1()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public Point getCornerPoint2() {
        // Index 2 is opposite cornerPoint1 at index 0.
        return points != null && points.size() == 4 ? points.get(2) : null;
    }

    /**
     * Sets the Point that is this Geometry's corner Point that is not adjacent
     * to the corner point returned by the
     * <code>getCornerPoint1()</code> method.
     *
     * @param point Point that is to be this Geometry's corner Point that is not
     * adjacent to the corner point returned by the
     * <code>getCornerPoint1()</code> method
     * @see #getCornerPoint1()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public void setCornerPoint2(Point point) {
        if (points == null) {
            points = newPointList();
        }
        points.set(2, point);
    }

    /**
     * Returns the Point that is this Geometry's corner Point that is adjacent
     * to the corner point returned by the Geometry's getCornerPoint1() method
     * and the <code>getCornerPoint2()</code> method. This method returns the
     * same value as the <br><code>getPoints().getPoint(1);
     * </code><br> statement.
     *
     * @return The Point that is this Geometry's corner Point that is adjacent to
     * the corner point returned by the Geometry's <code>getCornerPoint1()</code>
     * method and the <code>getCornerPoint2()</code> method or null if this
     * Geometry does not contain four Points.
     * @see #getCornerPoint1()
     * @see #getCornerPoint2()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public Point getVertex3() {
        return points != null && points.size() == 4 ? points.get(1) : null;
    }

    /**
     * Sets the Point that is this Geometry's corner Point that is adjacent to
     * the corner point returned by the Geometry's
     * <code>getCornerPoint1()</code> method and the
     * <code>getCornerPoint2()</code> method.
     *
     * @param point The Point that is to be this Geometry's corner Point that is
     * adjacent to the corner point returned by the Geometry's
     * <code>getCornerPoint1()</code> method and the
     * <code>getCornerPoint2()</code> method
     * @see #getCornerPoint1()
     * @see #getCornerPoint2()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public void setVertex3(Point point) {
        if (points == null) {
            points = newPointList();
        }
        points.set(1, point);
    }

    /**
     * Returns the Point that is this Geometry's corner Point that is adjacent
     * to the corner point returned by the Geometry's getCornerPoint1() method
     * and the <code>getCornerPoint2()</code> method but Is no adjacent to the
     * point returned by the <code>getVertex3()</code> method. This method
     * returns the same value as the <br><code>getPoints().getPoint(3);
     * </code><br> statement.
     *
     * @return The Point that is this Geometry's corner Point that is adjacent to
     * the corner point returned by the Geometry's <code>getCornerPoint1()</code>
     * method and the <code>getCornerPoint2()</code> method but is no adjacent to
     * the point returned by the <code>getVertex3()</code> method or null if this
     * Geometry does not contain four Points.
     * @see #getCornerPoint1()
     * @see #getCornerPoint2()
     * @see #getVertex3()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public Point getVertex4() {
        return points != null && points.size() == 4 ? points.get(3) : null;
    }

    /**
     * Sets the Point that is this Geometry's corner Point that is adjacent to
     * the corner point returned by the Geometry's
     * <code>getCornerPoint1()</code> method and the
     * <code>getCornerPoint2()</code> method but is not adjacent to the point
     * returned by the <code>getVertex3()</code> method.
     *
     * @param point The Point that is to be this Geometry's corner Point that is
     * adjacent to the corner point returned byt he Geometry's
     * <code>getCornerPoint1()</code> method and the
     * <code>getCornerPoint2()</code> method but is not adjacent to the point
     * returned by the <code>getVertex3()</code> method
     * @see #getCornerPoint1()
     * @see #getCornerPoint2()
     * @see #getVertex3()
     * @deprecated use a Polygon with 4 points if necessary
     */
    @Deprecated
    public void setVertex4(Point point) {
        if (points == null) {
            points = newPointList();
        }
        points.set(3, point);
    }

    /**
     * Throws on a null list or on any size other than four, including a closed ring that repeats
     * its first point as a fifth.
     */
    private void validatePoints(List<Point> points) {
        if (points == null) {
            String message = "A Quadrilateral must have 4 points "
                    + "but the 'points' argument is null";
            throw new IllegalArgumentException(message);
        } else if (points.size() != 4) {
            String message = "A Quadrilateral must have 4 points "
                    + "but the 'points' argument contains "
                    + points.size() + " points.";
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Returns the same instance when the argument is already a Quadrilateral, not a copy. Returns
     * null when no conversion applies, so callers must check for null.
     */
    static public Quadrilateral asQuad(Geometry geom) {
        if (geom instanceof Quadrilateral) {
            return (Quadrilateral) geom;
        }
        LineString line = null;
        if (geom instanceof Polygon) {
            // A polygon is judged by its shell alone; its holes are ignored.
            line = ((Polygon) geom).getShell();
        } else if (geom instanceof LineString) {
            line = (LineString) geom;
        }
        // An open line, a null geometry or any other type falls through to null.
        if (line != null && line.isClosed()) {
            final List<Point> points = line.getPoints();
            // A four-point LinearRing is used as is. A four-point LineString of another type gives
            // null.
            if (line instanceof LinearRing && points.size() == 4) {
                return new Quadrilateral(line.getSrs(), points);
            } else if (points.size() == 5) {
                List<Point> _points = new ArrayList<Point>();
                _points.add(points.get(0));
                _points.add(points.get(1));
                _points.add(points.get(2));
                _points.add(points.get(3));
                return new Quadrilateral(line.getSrs(), _points);
            }
        }
        return null;
    }
}

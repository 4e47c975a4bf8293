/*
 * Models an ordered list of points sharing one SRS and implements the Geometry operations for it:
 * text and JSON round-trips, 2D and 3D path length, a vertex-mean centroid and tolerance-based
 * equality. Points can be set as a whole list, added one at a time (taking the line's SRS when
 * they have none) or parsed, and setSrs pushes a new SRS down to every point already held. Several
 * methods read points through getPoints() so that a subclass overriding that getter supplies the
 * data they use. A static Douglas-Peucker reducer works on any point list.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
/**
 * A LineString represents two or more linked points in the same SRS.
 */
public class LineString extends Geometry {

    /**
     * Used only to report JSON parse errors from populateFromJSON.
     */
    private static final Logger LOG = LoggerFactory.getLogger();

    private static final long serialVersionUID = 8928433166121264811L;

    /**
     * Prefix of the text form written by toString and matched by fromString and
     * Geometry.fromString; it differs from the "Line" that getType() returns.
     */
    static final String TYPE = "LineString";

    // These constants are configured to simplify text serialization/deserialization.
    protected final static String POINTS = "POINTS:";

    // The main attribute(s) of a LineString.
    protected List<Point> points;

    /**
     * JSON key of the array whose elements are each one point's coordinate array.
     */
    protected static final String COORDS_KEY = "coordinates";

    /**
     * Empty constructor.
     */
    public LineString() {
        super();
    }

    public LineString(SRS srs) {
        this(srs, null);
    }

    public LineString(SRS srs, List<Point> points) {
        super(srs);
        this.points = points;
        // The type is what asJSON writes into the "type" field.
        type = Geometry.GeometryType.LineString;
    }

    public List<Point> getPoints() {
        return points;
    }

    @Override
    public List<Point> getPointList() {
        return points;
    }

    /**
     * The list is stored as given, and its points keep whatever SRS they already have, unlike
     * points passed to addPoint.
     */
    public void setPoints(List<Point> points) {
        if (points == null) {
            throw new IllegalArgumentException("Cannot set points to null");
        }
        this.points = points;
    }

    /**
     * Creates the list on first use and ignores null points; a point whose SRS is null or NONE
     * takes this line's SRS before it is appended.
     */
    public void addPoint(Point point) {
        if (this.points == null) {
            this.points = new ArrayList<>();
        }
        if (point != null) {
            if (point.getSrs() == null || SRS.NONE.equals(point.getSrs())) {
                point.setSrs(getSrs());
            }
            this.points.add(point);
        }
    }

    /**
     * Also runs from the Geometry constructor before points are assigned, where the null check
     * skips the loop.
     */
    @Override
    public void setSrs(SRS srs) {
        super.setSrs(srs);
        if (points != null) {
            for (Iterator<Point> it = points.iterator(); it.hasNext(); ) {
                it.next().setSrs(srs);
            }
        }
    }

    /**
     * Compares points in pairs at indices (0,1), (2,3) and so on, reading from a copy so that
     * removals don't shift the indices being compared. For an equal pair, remove(Object) drops the
     * first equal element in the list, so [A,A,B,C] becomes [A,B,C], while [A,B,B,C] is left as is
     * because the two Bs fall in different pairs.
     */
    public void simplifyGeometry() {
        if (this.points != null && this.points.size() > 1) {
            List<Point> clone = new ArrayList<>();
            clone.addAll(points);
            for (int i = 0; i < clone.size() - 1; i += 2) {
                if (clone.get(i) != null && clone.get(i).equals(clone.get(i + 1))) {
                    this.points.remove(clone.get(i));
                }
            }
        }
    }

    /**
     * Finds the interior point farthest from the chord between the first and last points. If that
     * distance reaches the tolerance, the list is split there and each half is reduced; otherwise
     * only the two endpoints are kept. A list of two or fewer points comes back as the same list
     * object.
     */
    public static List<Point> douglasPeucker(List<Point> pointList, double tolerance) {
        if (pointList.size() <= 2) {
            return pointList;
        }
        double dMax = 0;
        int index = 0;
        for (int i = 1; i < pointList.size() - 1; i++) {

            double d = perpendicularDistance(pointList.get(i), pointList.get(0), pointList.get(pointList.size() - 1));

            if (d > dMax) {
                index = i;
                dMax = d;
            }

        }

        List<Point> results = new ArrayList<>();
        if (dMax >= tolerance) {

            // When the farthest point is at index 1 or 2, the whole input list is returned as it
            // is.
            if (index <= 2) {
                return pointList;
            }

            // Both halves contain the split point, and subList views let the recursion read the
            // caller's list without copying it.
            List<Point> points1 = douglasPeucker(pointList.subList(0, index + 1), tolerance);
            List<Point> points2 = douglasPeucker(pointList.subList(index, pointList.size()), tolerance);

            results.addAll(points1);
            // Drops the split point from the end of the first half so that it appears only once
            // after the second half is appended; e.g. halves P0..P5 and P5..P9 join as P0..P9.
            results.remove(results.size() - 1);
            results.addAll(points2);
        } else {
            results.add(pointList.get(0));
            results.add(pointList.get(pointList.size() - 1));
        }

        return results;
    }

    /**
     * Uses slope k and intercept m of the line through lineStart and lineEnd in |kx - y + m| /
     * sqrt(k²+1); e.g. for the line (0,0)-(2,2), k=1 and m=0, so the point (0,2) gives 2/sqrt(2) ≈
     * 1.414.
     */
    private static double perpendicularDistance(Point point, Point lineStart, Point lineEnd) {

        double k = (lineStart.y - lineEnd.y) / (lineStart.x - lineEnd.x);
        double m = lineStart.y - k * lineStart.x;

        double distance = Math.abs(k * point.x - point.y + m) / Math.sqrt(k * k + 1);

        return distance;

    }


    /**
     * Produces "LineString[SRS:<srs> POINTS:<list>]", where the list is the List's own bracketed
     * toString; fromString and getPoints(String) parse this layout.
     */
    public String toString() {
        String result = "LineString[" + SRS_TEXT + srs + " " +
                POINTS + points + "]";
        return result;
    }

    // Generates a String representation which can be used for overlay display.
    @ScriptCallable
    public String toPresentationString() {
        String presentationString = "";

        List<Point> points = getPoints();
        if (points != null) {
            for (Iterator<Point> it = points.iterator(); it.hasNext(); ) {
                Point point = it.next();
                if (presentationString.length() > 0) {
                    presentationString += " ";
                }
                // Each vertex is written y first as "y,x", with a single space between vertices;
                // e.g. the points (10,20) and (11,21) give "20.0,10.0 21.0,11.0".
                presentationString += Double.toString(point.getY()) + "," + Double.toString(point.getX());
            }
        }

        return presentationString;
    }

    /**
     * Subclass types are dispatched first. For a plain LineString, the text between "LineString["
     * and the last "]" is passed to getSrs and getPoints.
     */
    public static LineString fromString(String string) {
        // Delegate to subclasses; throw an exception for any other geometry.
        if ("Envelope".equals(getType(string)))
            return Envelope.fromString(string);
        if ("Quadrilateral".equals(getType(string)))
            return Quadrilateral.fromString(string);
        if ("LinearRing".equals(getType(string)))
            return LinearRing.fromString(string);
        if (!TYPE.equals(getType(string)))
            throw new IllegalArgumentException("The string '" + string + "' is not a " + TYPE + ".");

        int beginIndex = string.indexOf(TYPE) + TYPE.length() + 1;
        int endIndex = string.lastIndexOf("]");
        if (endIndex <= -1)
            endIndex = string.length();
        String subString = string.substring(beginIndex, endIndex);

        LineString result = new LineString(null);
        result.setSrs(SRS.valueOf(getSrs(subString)));
        result.setPoints(getPoints(subString));
        return result;
    }

    @ScriptCallable
    public String getType() {
        return "Line";
    }

    /**
     * @param string String containing list of points
     * @return The String provided with serialized Point instances converted to
     * a list.
     */
    protected static List<Point> getPoints(String string) {
        // Get the start of the list of points.
        int beginIndex = string.indexOf(POINTS) + POINTS.length() + 1;
        // Start is one character past "POINTS:", which steps over the "[" that List.toString
        // writes. The end is kept just after the last ")", which leaves out the closing "]". The
        // remainder is split on ", ".
        int endIndex = string.lastIndexOf(")") + 1;
        if (endIndex <= -1)
            endIndex = string.length();
        String pointsString = string.substring(beginIndex, endIndex);

        String[] pointStrings = pointsString.split(", ");

        List<Point> result = new ArrayList<>();
        for (String pointString : pointStrings)
            result.add(Point.fromString(pointString));
        return result;
    }

    @Override
    public Object clone() {
        // Deep copy: each non-null point is cloned and null entries are dropped.
        LineString result = new LineString(this.srs);
        if (this.points != null) {
            result.points = new ArrayList<>();
            for (Point point : this.points) {
                if (point != null) {
                    result.points.add((Point) point.clone());
                }
            }
        }
        return result;
    }

    @Override
    public double getArea() {
        return 0D;
    }

    @Override
    public double getVolume() {
        return 0D;
    }

    @Override
    @ScriptCallable
    public Point getCentroid() {
        // The result is the plain mean of the non-null vertices, not weighted by segment length;
        // e.g. (0,0),(0,0),(4,0) gives (4/3,0). An empty list, or one holding only nulls, throws
        // instead of returning a point.
        if ((points == null) || points.isEmpty()) {
            throw new IllegalStateException(
                    "Centroid is not defined for an empty LineString.");
        }
        Point centroid = new Point(this.srs);
        double sumX = 0;
        double sumY = 0;
        int n = 0;

        for (Point p : points) {
            if (p != null) {
                sumX += p.x;
                sumY += p.y;
                n++;
            }
        }
        if (n > 0) {
            centroid.x = sumX / n;
            centroid.y = sumY / n;
        } else {
            throw new IllegalStateException("Centroid could not be computed for LineString with only null points.");
        }

        return centroid;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Compares runtime class names, so a LinearRing never equals a LineString with the same
        // points.
        if (!obj.getClass().toString().equals(getClass().toString())) {
            return false;
        }

        LineString line = (LineString) obj;

        // Load the points through the getter so subclasses can supply them.
        this.points = this.getPoints();

        boolean srsEq = (this.srs == null) ? (line.srs == null) : this.srs.equals(line.srs);
        // List.equals compares points in order, so the same vertices in reverse order are not
        // equal.
        boolean pointsEq = (this.points == null) ? (line.points == null) : this.points
                .equals(line.points);

        return srsEq && pointsEq;

    }

    @Override
    public boolean equals(Geometry geometry, double tolerance) {

        if (geometry == null) {
            return false;
        }
        if (geometry == this) {
            return true;
        }
        if (!geometry.getClass().toString().equals(getClass().toString())) {
            return false;
        }

        LineString line = (LineString) geometry;

        // Load the points through the getter so subclasses can supply them.
        this.points = this.getPoints();
        line.points = line.getPoints();

        boolean srsEq;
        boolean pointsEq;

        srsEq = (this.srs == null) ? (line.srs == null) : this.srs.equals(line.srs);

        if (!srsEq) {
            return false;
        }
        if (this.points == null && line.points == null) {
            return true;
        } else if (this.points == null || line.points == null) {
            return false;
        }

        if (this.points.size() != line.points.size()) {
            return false;
        }

        pointsEq = true;
        for (int i = 0; i < this.points.size(); i++) {
            if (!this.points.get(i).equals(line.points.get(i), tolerance)) {
                pointsEq = false;
                break;
            }
        }

        return pointsEq;

    }

    @Override
    public int hashCode() {

        // Starts from 42 and multiplies by 37 at each step, mixing in the same SRS and point list
        // that equals(Object) compares.
        int result = 42;

        result = 37 * result + (srs != null ? srs.hashCode() : 0);

        // Load the points through the getter so subclasses can supply them.
        this.points = this.getPoints();
        result = 37 * result + (this.points != null ? this.points.hashCode() : 0);

        return result;

    }

    @Override
    public boolean contains(Point point) {
        // First looks for an exact vertex match. With more than two points, it then checks each
        // consecutive pair's slope-intercept line using exact double equality; e.g. for the pair
        // (0,0)-(2,2), m=1 and b=0, so the point (1,1) matches.
        if (points != null) {
            for (Point curPoint : points) {
                if (curPoint.equals(point)) {
                    return true;
                }
            }
        }

        if (this.points != null && this.points.size() > 2) {
            Iterator<Point> it = points.iterator();
            Point p1 = it.next();
            Point p2 = null;
            while (it.hasNext()) {
                p2 = it.next();
                double m = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
                double b = p1.getY() - m * p1.getX();
                if (point.getY() == (m * point.getX() + b)) {
                    return true;
                }
                p1 = p2;
            }
        }

        return false;
    }

    @Override
    public double getPerimeterLength() {
        // Sums the x,y lengths of consecutive segments, and fewer than two points gives 0; e.g.
        // (0,0),(3,4),(3,0) gives 5 + 4 = 9.
        double distance = 0.0d;

        points = this.getPoints();

        if (points != null) {
            for (int i = 0; i < points.size() - 1; i++) {
                double heightSqr = Math.pow(points.get(i + 1).getY() - points.get(i).getY(), 2);
                double widthSqr = Math.pow((points.get(i + 1).getX() - points.get(i).getX()), 2);
                distance += Math.sqrt(heightSqr + widthSqr);
            }
        }
        return distance;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        JSONArray coordsArray = new JSONArray();
        // Each point adds its own coordinate array, which is stored under COORDS_KEY next to the
        // base "type" and "crs" fields.
        for (Point point : getPoints()) {
            coordsArray.put(point.getCoordinateArray());
        }
        return super.asJSON().put(COORDS_KEY, coordsArray);
    }

    @Override
    public void populateFromJSON(JSONObject jsonObj) throws JSONException {
        try {
            if (jsonObj != null) {
                // A missing or non-array coordinates entry is caught and logged, which leaves the
                // line unchanged; a null object is ignored.
                JSONArray jsonArray = jsonObj.getJSONArray(COORDS_KEY);
                populateFromJSON(jsonArray);
            }
        } catch (JSONException e) {
            LOG.errorShowAlert(Polygon.class, "Error in populateFromJSON", e);
        }

    }

    /**
     * Appends rather than replaces: each inner array becomes a Point in this line's current SRS
     * and is added through addPoint.
     */
    public void populateFromJSON(JSONArray jsonArray) throws JSONException {

        for (int j = 0; j < jsonArray.length(); j++) {
            JSONArray pointArray = jsonArray.getJSONArray(j);
            Point point = new Point(getSrs());
            point.populateFromJSON(pointArray);
            addPoint(point);
        }
    }

    @Override
    @ScriptCallable
    public boolean isClosed() {
        if (this.points != null && this.points.size() > 2) {
            // Needs at least three points, so a two-point line whose ends coincide is not closed;
            // the ends are compared with a 1e-12 tolerance.
            return this.points.get(0).equals(this.points.get(points.size() - 1), 1e-12);
        }
        return false;
    }

    /**
     * Same method as getPerimeterLength with z added to each segment; e.g. (0,0,0) to (1,2,2) adds
     * 3.
     */
    public double getPerimeterLength3D() {
        double distance3D = 0.0d;

        this.points = this.getPoints();

        if (points != null) {
            for (int i = 0; i < points.size() - 1; i++) {
                double heightSqr = Math.pow(points.get(i + 1).getY() - points.get(i).getY(), 2);
                double widthSqr = Math.pow((points.get(i + 1).getX() - points.get(i).getX()), 2);
                double depthSqr = Math.pow((points.get(i + 1).getZ() - points.get(i).getZ()), 2);
                distance3D += Math.sqrt(heightSqr + widthSqr + depthSqr);
            }
        }

        return distance3D;
    }

}

/*
 * Gives a point ring planar geometry: ray-casting containment, shoelace area and an area-weighted
 * centroid, each computed over the point list with the closing edge from the last point back to
 * the first. fromString parses the ring's own text form and hands envelope and quadrilateral
 * strings to Quadrilateral.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A closed ring of points: the shell and holes of a polygon, and the base of boxes and circles.
 * The closing point may or may not repeat the first one.
 */
public class LinearRing extends LineString {

    private static final long serialVersionUID = -3618383010826046592L;

    static final String TYPE = "LinearRing";

    public LinearRing() {
        super();
    }

    public LinearRing(SRS srs) {
        super(srs);
    }

    public LinearRing(SRS srs, List<Point> points) {
        super(srs, points);
    }

    /**
     * True for a GeoJSON LineString of at least four positions whose first and last are equal.
     */
    public static boolean isJsonLinearRing(JSONObject obj) {
        // A null object or a missing coordinates array is not a ring; four is the smallest closed
        // ring, a triangle plus its repeated first position, and similar compares the two
        // positions by content.
        JSONArray coords = obj == null ? null : obj.optJSONArray(COORDS_KEY);
        if (coords == null || coords.length() < 4) {
            return false;
        }
        JSONArray first = coords.optJSONArray(0);
        JSONArray last = coords.optJSONArray(coords.length() - 1);
        return first != null && last != null && first.similar(last);
    }

    public static LinearRing fromString(String string) {
        if ("Envelope".equals(getType(string)) || Quadrilateral.TYPE.equals(getType(string))) {
            return Quadrilateral.fromString(string);
        }
        if (!TYPE.equals(getType(string))) {
            throw new IllegalArgumentException("The string '" + string + "' is not a " + TYPE + ".");
        }
        // The extra 1 skips the opening bracket after the type name; with no closing bracket the
        // rest of the string is taken.
        int beginIndex = string.indexOf(TYPE) + TYPE.length() + 1;
        int endIndex = string.lastIndexOf("]");
        if (endIndex <= -1) {
            endIndex = string.length();
        }
        String subString = string.substring(beginIndex, endIndex);

        LinearRing result = new LinearRing(SRS.valueOf(getSrs(subString)));
        result.setPoints(getPoints(subString));
        return result;
    }

    @Override
    public String toString() {
        return TYPE + "[" + SRS_TEXT + srs + " " + POINTS + points + "]";
    }

    @Override
    @ScriptCallable
    public String getType() {
        // Scripts see the ring as "Polygon", while toString and fromString keep TYPE.
        return "Polygon";
    }

    @Override
    @ScriptCallable
    public boolean isClosed() {
        return true;
    }

    /**
     * Point-in-polygon by ray casting (even-odd rule).
     */
    @Override
    public boolean contains(Point point) {
        List<Point> pts = getPoints();
        if (point == null || pts == null || pts.size() < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            Point pi = pts.get(i);
            Point pj = pts.get(j);
            // The first test passes only when the edge spans the point's height, which also keeps
            // the division from being by zero; the point is inside when a ray to its right crosses
            // an odd number of edges. For the unit square and (0.5, 0.5), only the edge at x = 1
            // lies to the right, so inside ends true.
            if ((pi.y > point.y) != (pj.y > point.y)
                    && point.x < (pj.x - pi.x) * (point.y - pi.y) / (pj.y - pi.y) + pi.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Signed shoelace sum over the ring, closing edge included.
     */
    private double signedArea(List<Point> pts) {
        double sum = 0;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            // Counter-clockwise rings give a positive sum, clockwise ones a negative sum; a
            // closing point that repeats the first adds zero. For the unit square
            // (0,0),(1,0),(1,1),(0,1) the terms are 0, 0, 1, 1 and the area is 1.
            sum += pts.get(j).x * pts.get(i).y - pts.get(i).x * pts.get(j).y;
        }
        return sum / 2.0;
    }

    @Override
    public double getArea() {
        List<Point> pts = getPoints();
        if (pts == null || pts.size() < 3) {
            return 0D;
        }
        return Math.abs(signedArea(pts));
    }

    /**
     * Area centroid of the ring; a ring of zero area falls back to the vertex average.
     */
    @Override
    @ScriptCallable
    public Point getCentroid() {
        List<Point> pts = getPoints();
        if (pts == null || pts.size() < 3) {
            return super.getCentroid();
        }
        double area = signedArea(pts);
        if (area == 0) {
            return super.getCentroid();
        }
        double cx = 0;
        double cy = 0;
        for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
            Point pi = pts.get(i);
            Point pj = pts.get(j);
            double f = pj.x * pi.y - pi.x * pj.y;
            cx += (pj.x + pi.x) * f;
            cy += (pj.y + pi.y) * f;
        }
        // Dividing by the signed area cancels the winding's sign; for the unit square cx and cy
        // are both 3, and 3 / 6 gives (0.5, 0.5).
        return new Point(srs, cx / (6.0 * area), cy / (6.0 * area));
    }

    @Override
    public Object clone() {
        LinearRing result = new LinearRing(this.srs);
        if (this.points != null) {
            result.points = new ArrayList<Point>();
            for (Point point : this.points) {
                // Each point is cloned, so changing the copy's points leaves this ring alone; null
                // entries are dropped.
                if (point != null) {
                    result.points.add((Point) point.clone());
                }
            }
        }
        return result;
    }
}

/*
 * Holds a map position as x, y and z plus an SRS and implements the geometry operations for a
 * single vertex. It has no area, perimeter or volume, and contains is equality with the point. It
 * converts to and from a text form and a GeoJSON coordinate array. Equality and hashing use the
 * SRS, x and y only, so two points that differ only in z compare equal.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 2D/3D map point in an SRS. Its text form is "(SRS:&lt;srs&gt; x,y,z)": it starts with "(" (how
 * Geometry.getType recognises a point) and holds no ", " (the separator LineString splits on).
 */
public class Point extends Geometry {

    private static final long serialVersionUID = -2744505226578436465L;

    private static final Logger LOG = LoggerFactory.getLogger();

    private static final String COORDS_KEY = "coordinates";

    /**
     * Kept protected so classes in this package, such as MultiGeometry.setPoints, write the
     * ordinates directly.
     */
    protected double x;
    protected double y;
    protected double z;

    public Point() {
        super();
        // Sets the inherited type field, so every constructor chains through one of the first two.
        type = GeometryType.Point;
    }

    public Point(SRS srs) {
        super(srs);
        type = GeometryType.Point;
    }

    public Point(SRS srs, double x, double y) {
        // Leaves z at 0.
        this(srs, x, y, 0);
    }

    public Point(SRS srs, double x, double y, double z) {
        this(srs);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @ScriptCallable
    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    @ScriptCallable
    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    @ScriptCallable
    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    @ScriptCallable
    public String getType() {
        return "Point";
    }

    @Override
    public double getArea() {
        return 0D;
    }

    @Override
    public double getPerimeterLength() {
        return 0D;
    }

    @Override
    public double getVolume() {
        return 0D;
    }

    @Override
    @ScriptCallable
    public Point getCentroid() {
        // Returns a new object, so changing the centroid does not move this point.
        return new Point(srs, x, y, z);
    }

    @Override
    public boolean contains(Point point) {
        // Uses exact equality from equals(Object), so SRS, x and y must match and z is ignored.
        return equals(point);
    }

    @Override
    public String toString() {
        return "(" + SRS_TEXT + srs + " " + x + "," + y + "," + z + ")";
    }

    @Override
    @ScriptCallable
    public String toPresentationString() {
        // Puts y before x. For example, x=10, y=59 gives "59.0,10.0".
        return Double.toString(y) + "," + Double.toString(x);
    }

    /**
     * Reads the form written by toString; the SRS token is optional and two or three ordinates
     * may follow it.
     */
    public static Point fromString(String string) {
        String s = string.trim();
        if (!s.startsWith("(")) {
            throw new IllegalArgumentException("The string '" + string + "' is not a Point.");
        }
        int end = s.lastIndexOf(")");
        // If there is no closing ")", the rest of the string is used.
        s = s.substring(1, end == -1 ? s.length() : end).trim();
        String srsCode = null;
        if (s.startsWith(SRS_TEXT)) {
            srsCode = getSrs(s);
            // The SRS token ends at the first space; a token with nothing after it leaves no
            // ordinates, and the check below then rejects the string.
            int space = s.indexOf(' ');
            s = space == -1 ? "" : s.substring(space + 1).trim();
        }
        // Commas and whitespace both separate ordinates, so "1,2,3" and "1 2 3" both parse.
        // Ordinates after the third are ignored, and a non-number throws NumberFormatException.
        String[] coords = s.split("[,\\s]+");
        if (coords.length < 2) {
            throw new IllegalArgumentException("The string '" + string + "' is not a Point.");
        }
        Point result = new Point(SRS.valueOf(srsCode), Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
        if (coords.length > 2) {
            result.z = Double.parseDouble(coords[2]);
        }
        return result;
    }

    /**
     * GeoJSON position: [x, y], with z appended when it is not 0.
     */
    public JSONArray getCoordinateArray() throws JSONException {
        JSONArray result = new JSONArray();
        result.put(x);
        result.put(y);
        // Because z=0 is omitted, the array reads back with z set to 0 by
        // populateFromJSON(JSONArray).
        if (z != 0) {
            result.put(z);
        }
        return result;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        return super.asJSON().put(COORDS_KEY, getCoordinateArray());
    }

    @Override
    public void populateFromJSON(JSONObject jsonObj) throws JSONException {
        try {
            if (jsonObj != null) {
                // A missing or malformed "coordinates" entry is caught here and reported through
                // an alert rather than thrown; x may already have been overwritten when a later
                // ordinate fails.
                populateFromJSON(jsonObj.getJSONArray(COORDS_KEY));
            }
        } catch (JSONException e) {
            LOG.errorShowAlert(Point.class, "Error in populateFromJSON", e);
        }
    }

    /**
     * Needs at least two elements; a third, if present, becomes z.
     */
    public void populateFromJSON(JSONArray jsonArray) throws JSONException {
        x = jsonArray.getDouble(0);
        y = jsonArray.getDouble(1);
        z = jsonArray.length() > 2 ? jsonArray.getDouble(2) : 0;
    }

    @Override
    public Object clone() {
        // The copy shares the SRS reference.
        return new Point(srs, x, y, z);
    }

    @Override
    public List<Point> getPointList() {
        List<Point> result = new ArrayList<Point>(1);
        // The list holds this very object, so editing a point taken from it moves this point.
        result.add(this);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Point)) {
            return false;
        }
        Point point = (Point) obj;
        boolean srsEq = (srs == null) ? (point.srs == null) : srs.equals(point.srs);
        return srsEq && x == point.x && y == point.y;
    }

    @Override
    public int hashCode() {
        int result = 42;
        result = 37 * result + (srs != null ? srs.hashCode() : 0);
        // The cast keeps only the low 32 bits of each ordinate's bit pattern.
        result = 37 * result + (int) Double.doubleToLongBits(x);
        result = 37 * result + (int) Double.doubleToLongBits(y);
        return result;
    }

    @Override
    public boolean equals(Geometry geometry, double tolerance) {
        if (geometry == this) {
            return true;
        }
        if (!(geometry instanceof Point)) {
            return false;
        }
        Point point = (Point) geometry;
        boolean srsEq = (srs == null) ? (point.srs == null) : srs.equals(point.srs);
        // The tolerance is an absolute per-axis bound and includes its edge. For example, with
        // tolerance 0.5, (1,1) and (1.4,0.7) are equal.
        return srsEq && Math.abs(x - point.x) <= tolerance && Math.abs(y - point.y) <= tolerance;
    }
}

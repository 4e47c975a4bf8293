package net.dorroria.ccps.obj.panel.map.geometry;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
/**
 * The base class supporting all geometries and geometric intersections.
 */
public abstract class Geometry implements Serializable, PopulatableFromJSON, ConvertibleToJSON, Cloneable {

    private static final long serialVersionUID = 4856635321103104454L;

    // SRS identifier -- stated in this form to simplify text serialization and deserialization.
    protected static final String SRS_TEXT = "SRS:";

    protected SRS srs;
    /**
     * Cached orientation; null means not yet computed.
     */
    private Boolean isCCW;
    private String id;

    protected GeometryType type;

    protected Geometry() {
        super();
    }

    public Geometry(SRS srs) {
        super();
        setSrs(srs);
    }

    @ScriptCallable
    public SRS getSrs() {
        return srs;
    }

    /**
     * Set the SRS.
     */
    public void setSrs(SRS srs) {
        // After setSrs the field is never null: a null argument becomes SRS.NONE.
        this.srs = (srs == null) ? SRS.NONE : srs;
    }

    /**
     * Expands the envelope as needed to include data from this geometry.
     */
    public Envelope getEnvelope() {
        Envelope result = new Envelope(srs);
        result.include((Geometry) this);
        return result;
    }

    public Set<Geometry> intersect(Geometry geometry, Set<Geometry> result) {
        throw new UnsupportedOperationException("Intersect not yet implemented.");
    }

    // Text-based demarshalling, dispatching on the type prefix of the string.
    public static Geometry fromString(String string) {
        // A string starting with "(" is read as a Point. Otherwise the prefix before the first "["
        // selects the parser. A null string matches nothing and reaches the exception below.
        if ("Envelope".equals(getType(string)))
            return Envelope.fromString(string);
        if ("Quadrilateral".equals(getType(string)))
            return Quadrilateral.fromString(string);
        if ("LinearRing".equals(getType(string)))
            return LinearRing.fromString(string);
        if (LineString.TYPE.equals(getType(string)))
            return LineString.fromString(string);
        if ("Polygon".equals(getType(string)))
            return Polygon.fromString(string);
        if ("MultiGeometry".equals(getType(string)))
            return MultiGeometry.fromString(string);
        if ("ANCHOR_POINT".equals(getType(string)))
            return AnchorPoint.fromString(string);
        if ("Point".equals(getType(string)))
            return Point.fromString(string);
        throw new UnsupportedOperationException("fromString not yet fully implemented.");
    }

    protected static String getType(String string) {
        String result = null;
        if (string != null)
            result = (string.startsWith("(")) ? "Point" : string.substring(0, string.indexOf("["));
        return result;
    }

    @ScriptCallable
    public abstract String getType();

    protected static String getSrs(String string) {
        String result = null;
        int beginIndex = string.indexOf(SRS_TEXT) + SRS_TEXT.length();
        // When "SRS:" is absent, indexOf gives -1, so beginIndex is -1 + 4 = 3 = SRS_TEXT.length()
        // - 1.
        if (beginIndex == SRS_TEXT.length() - 1)
            result = null;
        else {
            int endIndex = string.indexOf(" ", beginIndex);
            if (endIndex == -1)
                endIndex = string.length();
            String srsValue = string.substring(beginIndex, endIndex);
            // The literal text "null" comes from concatenating a null srs in toString and maps
            // back to null.
            result = ("null".equals(srsValue)) ? null : srsValue;
        }
        return result;
    }

    /**
     * Constant names must match the JSON "type" value exactly, since fromJSON uses valueOf. A
     * LineString whose JSON passes isJsonLinearRing becomes a LinearRing.
     */
    public enum GeometryType {
        Point {
            protected Geometry create(JSONObject obj) {
                return new Point(null);
            }
        },
        Polygon {
            protected Geometry create(JSONObject obj) {
                return new Polygon(null);
            }
        },
        LineString {
            protected Geometry create(JSONObject obj) {
                if (LinearRing.isJsonLinearRing(obj))
                    return new LinearRing(null);
                else
                    return new LineString(null);
            }
        };

        protected abstract Geometry create(JSONObject obj);
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("type", type.name());

        if (srs != null) {
            JSONObject crsObj = new JSONObject();
            crsObj.put("type", "name");
            JSONObject propsObj = new JSONObject();
            propsObj.put("name", srs.toString());
            crsObj.put("properties", propsObj);
            result.put("crs", crsObj);
        }

        return result;
    }

    public static Geometry fromJSON(JSONObject obj) throws JSONException {

        GeometryType type = null;

        try {
            // A missing key and an unknown name are both rethrown as JSONException.
            type = GeometryType.valueOf(obj.getString("type"));
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }

        Geometry geom = type.create(obj);

        geom.type = type;

        JSONObject crsObj = obj.optJSONObject("crs");
        if (crsObj != null) {
            JSONObject propsObj = crsObj.optJSONObject("properties");
            if (propsObj != null) {
                String crsName = propsObj.optString("name");
                // optString yields an empty string for a missing name, so blank names leave the
                // SRS unchanged.
                if (crsName != null && !crsName.trim().equals("")) {
                    geom.setSrs(SRS.valueOf(crsName));
                }
            }
        }

        // TODO: this creates an interesting maintenance side effect.
        // If a new 'none' SRS is ever added to the map of SRSs, this code will have to be updated.
        // Should make 'none' and 'null' built-in return value for the SRS enum, provide a method
        // isValidSrs() and override it in classes which need to ignore this or other such values.
        if (geom.getSrs() == null || geom.getSrs().equals(SRS.NONE)) {
            // create passes null, which setSrs turns into NONE, so a geometry without a usable
            // "crs" always ends up in EPSG4326.
            geom.setSrs(SRS.EPSG4326);
        }

        // Runs after the SRS is final, so points built during population take the resolved SRS.
        geom.populateFromJSON(obj);

        return geom;
    }

    @ScriptCallable
    public boolean isClosed() {
        return false;
    }

    public abstract double getArea();

    public abstract double getPerimeterLength();

    public abstract double getVolume();

    @ScriptCallable
    public abstract Point getCentroid();

    public abstract boolean contains(Point point);

    @Override
    public abstract String toString();

    /**
     * Return a String to be used when serializing the geometry for display in an overlay.
     * Some geometries represent their points differently in a String when prepped for display in an overlay vs when
     * serializing/deserializing the object (toString).
     *
     * @return The String representation.
     */
    @ScriptCallable
    public abstract String toPresentationString();

    // TODO: generalize this to always use a tolerance value.
    public abstract boolean equals(Geometry geometry, double tolerance);

    public abstract Object clone();

    public abstract List<Point> getPointList();

    /**
     * Returns the coordinates of all points in three dimensions (x,y,z).
     *
     * @return An array of x,y,z triples.
     */
    public double[] getCoordinates() {
        List<Point> points = getPointList();
        // Three slots per point: 2 points give 6 entries, x,y,z each.
        double[] coordinates = new double[points.size() * 3];
        int i = 0;
        for (Point point : points) {
            coordinates[i] = point.x;
            coordinates[i + 1] = point.y;
            coordinates[i + 2] = point.z;
            i += 3;
        }
        return coordinates;
    }

    /**
     * Computed once and cached. Later changes to the points are not reflected until setCCW(null)
     * clears the cache.
     */
    public Boolean isCCW() {
        if (isCCW == null) {
            isCCW = isCCW(getPointList());
        }
        return isCCW;
    }

    /**
     * Determines orientation by counting the turn direction at each vertex.
     *
     * @param points A list of at least three points or false will be returned.
     * @return True if the geometry formed by these points is counter-clockwise,
     * false if it is clockwise.
     */
    private boolean isCCW(List<Point> points) {
        if (points.size() < 3) {
            return false;
        }
        int i, j, k;

        int count = 0;
        double z;
        int n = points.size();

        // Indices wrap with modulo, so the last two turns reuse the first points. z is the cross
        // product sign at vertex j. The square (0,0),(1,0),(1,1),(0,1) gives z = +1 four times, so
        // count 4 means counter-clockwise.
        for (i = 0; i < n; i++) {

            j = (i + 1) % n;
            k = (i + 2) % n;
            z = (points.get(j).x - points.get(i).x) * (points.get(k).y - points.get(j).y);
            z -= (points.get(j).y - points.get(i).y) * (points.get(k).x - points.get(j).x);

            if (z < 0)
                count--;
            else if (z > 0)
                count++;

        }
        if (count > 0)
            return true;
        if (count < 0)
            return false;

        // A tie, including all-collinear input, reports clockwise.
        return false;

    }

    public void setCCW(Boolean isCCW) {
        this.isCCW = isCCW;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

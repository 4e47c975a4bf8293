/*
 * Groups any mix of geometry parts under one SRS and answers geometry queries by going over the
 * parts in iteration order. Area, perimeter and volume are sums, contains succeeds if any part
 * does, and the point list, centroid and presentation string are built from the parts taken one
 * after another. setSrs pushes the SRS down to every part, and setPoints writes a flat point list
 * back in the same order getPointList produced it. fromString and populateFromJSON rebuild each
 * part through Geometry.fromString and Geometry.fromJSON, so nested collections are parsed
 * recursively.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A heterogeneous collection of geometries in one SRS. Text form: "MultiGeometry[SRS:&lt;srs&gt;
 * GEOMETRIES:[g1, g2, ...]]"; as JSON it is a GeoJSON GeometryCollection.
 */
public class MultiGeometry extends Geometry {

    private static final long serialVersionUID = 5123920931384717239L;

    /**
     * Written by toString and checked by fromString against Geometry.getType(string), so the text
     * form and this constant must stay in step.
     */
    static final String TYPE = "MultiGeometry";

    private static final String GEOMETRIES = "GEOMETRIES:";

    private static final String GEOMETRIES_KEY = "geometries";

    /**
     * Parts keep insertion order here, but setGeometries can swap in any collection, so code below
     * only relies on iteration order.
     */
    private Collection<Geometry> geometries = new ArrayList<Geometry>();

    public MultiGeometry(SRS srs) {
        super(srs);
    }

    public MultiGeometry(SRS srs, Collection<? extends Geometry> geometries) {
        super(srs);
        if (geometries != null) {
            // Copies the caller's parts, so later changes to that collection do not reach this
            // one; a null argument leaves the collection empty.
            this.geometries.addAll(geometries);
        }
    }

    /**
     * The live collection: callers add to it and clear it.
     */
    public Collection<Geometry> getGeometries() {
        return geometries;
    }

    /**
     * Keeps the caller's collection itself, with no copy, so changes made through either reference
     * are shared.
     */
    public void setGeometries(Collection<Geometry> geometries) {
        this.geometries = geometries;
    }

    /**
     * Puts a flat point list, in the order getPointList gives, back into the parts.
     */
    public void setPoints(List<Point> points) {
        // Each part consumes as many entries as its own getPointList returns. For example, with
        // parts Point and a three-point LineString, a list of four points gives entry 0 to the
        // Point and entries 1 to 3 to the LineString.
        int index = 0;
        for (Geometry geometry : geometries) {
            // A part whose getPointList is null counts as zero points and consumes nothing.
            int count = geometry.getPointList() == null ? 0 : geometry.getPointList().size();
            // The slice is copied so the part does not hold a view into the caller's list. A short
            // list truncates the later slices, and once index passes the list's end, subList
            // throws IndexOutOfBoundsException.
            List<Point> part = new ArrayList<Point>(points.subList(index, Math.min(index + count, points.size())));
            index += count;
            // A Point part has its coordinates overwritten in place rather than being replaced, so
            // references to it stay valid.
            if (geometry instanceof Point) {
                if (!part.isEmpty()) {
                    Point point = (Point) geometry;
                    point.x = part.get(0).x;
                    point.y = part.get(0).y;
                    point.z = part.get(0).z;
                }
            } else if (geometry instanceof LineString) {
                ((LineString) geometry).setPoints(part);
            } else if (geometry instanceof Polygon) {
                ((Polygon) geometry).getShell().setPoints(part);
            } else if (geometry instanceof MultiGeometry) {
                ((MultiGeometry) geometry).setPoints(part);
            }
        }
    }

    @Override
    public void setSrs(SRS srs) {
        super.setSrs(srs);
        // The collection can be null here, for instance after setGeometries(null), or if the
        // superclass constructor calls this before the field initializer has run.
        if (geometries != null) {
            for (Geometry geometry : geometries) {
                geometry.setSrs(srs);
            }
        }
    }

    @Override
    @ScriptCallable
    public String getType() {
        return TYPE;
    }

    @Override
    public double getArea() {
        double result = 0;
        for (Geometry geometry : geometries) {
            result += geometry.getArea();
        }
        return result;
    }

    @Override
    public double getPerimeterLength() {
        double result = 0;
        for (Geometry geometry : geometries) {
            result += geometry.getPerimeterLength();
        }
        return result;
    }

    @Override
    public double getVolume() {
        double result = 0;
        for (Geometry geometry : geometries) {
            result += geometry.getVolume();
        }
        return result;
    }

    /**
     * Plain vertex average over all parts, as for LineString.
     */
    @Override
    @ScriptCallable
    public Point getCentroid() {
        // The vertex list is rebuilt on each call, so a part that is itself a collection
        // contributes all of its vertices.
        List<Point> points = getPointList();
        if (points.isEmpty()) {
            throw new IllegalStateException("Centroid is not defined for an empty MultiGeometry.");
        }
        double sumX = 0;
        double sumY = 0;
        for (Point p : points) {
            sumX += p.x;
            sumY += p.y;
        }
        // Only x and y are averaged, so the centroid's z is 0. For example, (0,0), (2,0), (2,2)
        // and (0,2) give (1,1).
        return new Point(srs, sumX / points.size(), sumY / points.size());
    }

    @Override
    public boolean contains(Point point) {
        // Stops at the first part that contains the point.
        for (Geometry geometry : geometries) {
            if (geometry.contains(point)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return TYPE + "[" + SRS_TEXT + srs + " " + GEOMETRIES + geometries + "]";
    }

    public static MultiGeometry fromString(String string) {
        if (!TYPE.equals(getType(string))) {
            throw new IllegalArgumentException("The string '" + string + "' is not a " + TYPE + ".");
        }
        // Skips "GEOMETRIES:" plus one more character, the "[" that opens the list. The last "]"
        // closes the whole text, so the one before it closes the list.
        int beginIndex = string.indexOf(GEOMETRIES) + GEOMETRIES.length() + 1;
        int endIndex = string.lastIndexOf("]");
        endIndex = string.lastIndexOf("]", endIndex - 1);
        MultiGeometry result = new MultiGeometry(SRS.valueOf(getSrs(string.substring(0, beginIndex))));
        // Returns a collection with no parts when no list bracket lies after the start.
        if (endIndex < beginIndex) {
            return result;
        }
        // Parts are split on ", " only outside brackets, since each part's own text holds ", ".
        String list = string.substring(beginIndex, endIndex);
        // For example, "(SRS:a 1,2,0), (SRS:a 3,4,0)" splits only at the ", " between ")" and "(",
        // because depth is 0 only there.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '[' || c == '(') {
                depth++;
            } else if (c == ']' || c == ')') {
                depth--;
            } else if (depth == 0 && list.startsWith(", ", i)) {
                result.geometries.add(Geometry.fromString(list.substring(start, i).trim()));
                start = i + 2;
            }
        }
        // Adds the part after the final separator; an empty list adds nothing.
        if (start < list.length()) {
            result.geometries.add(Geometry.fromString(list.substring(start).trim()));
        }
        return result;
    }

    @Override
    @ScriptCallable
    public String toPresentationString() {
        // Parts are joined by single spaces; no parts gives "".
        StringBuilder result = new StringBuilder();
        for (Geometry geometry : geometries) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(geometry.toPresentationString());
        }
        return result.toString();
    }

    @Override
    public boolean equals(Geometry geometry, double tolerance) {
        if (geometry == this) {
            return true;
        }
        if (!(geometry instanceof MultiGeometry)) {
            return false;
        }
        MultiGeometry other = (MultiGeometry) geometry;
        boolean srsEq = (srs == null) ? (other.srs == null) : srs.equals(other.srs);
        // Checking sizes first means the iterator below never runs out.
        if (!srsEq || geometries.size() != other.geometries.size()) {
            return false;
        }
        // Parts are paired by position, so equal parts in a different order make the collections
        // unequal.
        Iterator<Geometry> it = other.geometries.iterator();
        for (Geometry part : geometries) {
            if (!part.equals(it.next(), tolerance)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MultiGeometry)) {
            return false;
        }
        MultiGeometry other = (MultiGeometry) obj;
        boolean srsEq = (srs == null) ? (other.srs == null) : srs.equals(other.srs);
        // Copying both sides into ArrayLists gives an ordered, element-wise comparison whatever
        // collection type setGeometries was given.
        return srsEq && new ArrayList<Geometry>(geometries).equals(new ArrayList<Geometry>(other.geometries));
    }

    @Override
    public int hashCode() {
        int result = 42;
        result = 37 * result + (srs != null ? srs.hashCode() : 0);
        // Uses the same ArrayList copy, so equal collections get equal hash codes.
        result = 37 * result + new ArrayList<Geometry>(geometries).hashCode();
        return result;
    }

    @Override
    public Object clone() {
        // Parts are cloned one by one, while the SRS reference is shared with the copy.
        MultiGeometry result = new MultiGeometry(srs);
        for (Geometry geometry : geometries) {
            result.geometries.add((Geometry) geometry.clone());
        }
        return result;
    }

    @Override
    public List<Point> getPointList() {
        // A fresh list on each call, but its elements are whatever the parts return, so for a
        // Point part it is that Point object itself.
        List<Point> result = new ArrayList<Point>();
        for (Geometry geometry : geometries) {
            if (geometry.getPointList() != null) {
                result.addAll(geometry.getPointList());
            }
        }
        return result;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        // Each part is serialised through its own asJSON and placed in order under "geometries".
        JSONObject result = new JSONObject();
        result.put("type", "GeometryCollection");
        JSONArray parts = new JSONArray();
        for (Geometry geometry : geometries) {
            parts.put(geometry.asJSON());
        }
        return result.put(GEOMETRIES_KEY, parts);
    }

    @Override
    public void populateFromJSON(JSONObject json) throws JSONException {
        // Parts are appended to any already present; a missing "geometries" key leaves the
        // collection unchanged.
        JSONArray parts = json.optJSONArray(GEOMETRIES_KEY);
        if (parts != null) {
            for (int i = 0; i < parts.length(); i++) {
                geometries.add(Geometry.fromJSON(parts.getJSONObject(i)));
            }
        }
    }
}

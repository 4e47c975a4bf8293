package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polygon Geometry definition.
 */
public class Polygon extends Geometry {

    /**
     * Shared by all instances; used only to report JSON parse failures in populateFromJSON.
     */
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "Polygon";
    private LinearRing shell;
    /**
     * The entries must be LinearRing instances, because getPoints casts each hole to LinearRing.
     */
    private Collection<Geometry> holes;
    private static final String COORDS_KEY = "coordinates";

    /**
     * Creates a new Polygon specifying it's SRS.
     *
     * @param srs The SRS that this Geometry is defined in.
     */
    public Polygon(SRS srs) {
        this(srs, new LinearRing(srs), new ArrayList<Geometry>());
    }

    /**
     * Creates a new Polygon specifying it's SRS, exterior shell and interior
     * holes.
     *
     * @param srs The SRS that this Geometry is defined in.
     * @param shell The outside rim of the polygon
     * @param holes The interior holes of the polygon
     */
    public Polygon(SRS srs, LinearRing shell, Collection<Geometry> holes) {
        super(srs);
        this.shell = shell;
        this.holes = holes;
        this.type = GeometryType.Polygon;
    }

    /**
     * Leaves shell and holes null. isClosed, contains and setSrs allow for that, but most other
     * methods dereference shell directly.
     */
    public Polygon() {
    }

    /**
     * Returns the exterior shell of the polygon.
     *
     * @return The exterior shell of the polygon
     */
    public LinearRing getShell() {
        return shell;
    }

    /**
     * Returns the list of Points that this Geometry is composed of
     *
     * @return the list of Points composing this Geometry
     */
    public List<Point> getPoints() {
        // Gathers the shell points first and then each hole's points in iteration order. Use
        // getPointList for the shell alone.
        List<Point> points = new ArrayList<Point>();
        points.addAll(shell.getPoints());
        for (Geometry hole : holes) {
            // A hole that is not a LinearRing throws ClassCastException here.
            points.addAll(((LinearRing) hole).getPoints());
        }
        return points;
    }

    /**
     * Sets the exterior shell of the polygon.
     *
     * @param shell The exterior shell of the polygon
     */
    public void setShell(LinearRing shell) {
        if (shell == null) {
            throw new IllegalArgumentException("Cannot set the shell to null");
        }
        this.shell = shell;
    }

    /**
     * Returns the list of interior holes of this polygon.
     *
     * @return the list of interior holes of this polygon
     */
    public Collection<Geometry> getHoles() {
        return holes;
    }

    /**
     * Sets the list of interior holes of this polygon.
     *
     * @param holes the list of interior holes of this polygon
     */
    public void setHoles(Collection<Geometry> holes) {
        if (holes == null) {
            throw new IllegalArgumentException("Cannot set holes to null");
        }
        this.holes = holes;
    }

    /**
     * {@inheritDoc }.
     */
    @Override
    public String toString() {
        String holesString = "";
        if (this.holes != null && !this.holes.isEmpty()) {
            for (Geometry geometry : holes) {
                holesString += geometry.toString().replace(',', '~') + " , ";
            }
            holesString = holesString.substring(0, holesString.length() - 3);
        }
        return "Polygon[SRS:" + this.srs + "_" + " SHELL:" + this.shell.toString() + "_"
                + " HOLES:[" + holesString + "]";
    }

    /**
     * Constructs a Polygon Geometry from its String representation. The String
     * representation should be the String representation obtained from the call
     * to the toString() method.
     *
     * @see Polygon#toString()
     *
     * @param string A String representing a Polygon ,i.e. , the result of the
     * Polygon#toString() method.
     * @return The Polygon represented by this String
     * @throws IllegalArgumentException if the String does not represent a
     * Polygon
     */
    public static Polygon fromString(String string) {
        if (!TYPE.equals(getType(string))) {
            throw new IllegalArgumentException("The string '" + string + "' is not a Quadrilateral.");
        }
        // Skips the type name and the single character after it, so "Polygon[SRS:..." yields
        // "SRS:...".
        int beginIndex = string.indexOf(TYPE) + TYPE.length() + 1;
        int endIndex = string.lastIndexOf("]");
        // With no closing bracket, the text runs to the end of the string.
        if (endIndex <= -1) {
            endIndex = string.length();
        }
        String subString = string.substring(beginIndex, endIndex);

        // Expects exactly three parts: SRS, shell and holes. Any '_' inside a nested geometry
        // string would shift these indexes.
        String[] stringArray = subString.split("_");

        Polygon result = new Polygon(SRS.valueOf(getSrs(stringArray[0])));

        result.setShell(getShellFromString(stringArray[1]));
        result.setHoles(getHolesFromString(stringArray[2]));

        return result;
    }

    /**
     * {@inheritDoc }.
     */
    @Override
    @ScriptCallable
    public String getType() {
        return TYPE;
    }

    /**
     * {@inheritDoc }.
     */
    @Override
    public void setSrs(SRS srs) {
        // Pushes the new SRS down to the shell and every hole so that the parts always match the
        // polygon. The null checks cover the no-arg constructor.
        super.setSrs(srs);
        if (shell != null) {
            shell.setSrs(srs);
        }
        if (holes != null) {
            for (Geometry geometry : holes) {
                geometry.setSrs(srs);
            }
        }
    }

    /**
     * Parses the hole geometries from the given part of a Polygon string.
     */
    private static Collection<Geometry> getHolesFromString(String subString) {
        int beginIndex = subString.indexOf(" HOLES:") + " HOLES:".length() + 1;

        int endIndex = subString.lastIndexOf("]");
        if (endIndex == -1) {
            endIndex = subString.length();
        }

        // A LinkedHashSet keeps holes in parsed order and drops any hole equal to one already
        // added.
        Collection<Geometry> result = new LinkedHashSet<Geometry>();

        String geometriesString = subString.substring(beginIndex, endIndex);

        // An empty holes section gives an empty collection, not null, so setHoles accepts it.
        if (geometriesString == null || geometriesString.equals("")) {
            return result;
        }
        String[] geometriesStringArray = geometriesString.split(", ");

        for (String pointString : geometriesStringArray) {
            // Turns '~' back into ',' in each hole's text before it is parsed.
            result.add(Geometry.fromString(pointString.replace('~', ',')));
        }
        return result;
    }

    /**
     * Parses the shell ring from the given part of a Polygon string.
     */
    private static LinearRing getShellFromString(String subString) {
        int beginIndex = subString.indexOf(" HOLES:") + " HOLES:".length() + 1;

        int endIndex = subString.lastIndexOf("]");
        if (endIndex == -1) {
            endIndex = subString.length();
        }

        String geometriesString = subString.substring(beginIndex, endIndex);

        return (LinearRing) Geometry.fromString(geometriesString);
    }

    /**
     * {@inheritDoc }.
     */
    @Override
    public Object clone() {
        // Copies the shell and every hole deeply. The holes are always copied into an ArrayList,
        // whatever collection type the source used.
        Polygon result = new Polygon(srs);
        result.shell = (LinearRing) shell.clone();
        if (holes != null) {
            result.holes = new ArrayList<Geometry>(this.holes.size());
            for (Geometry hole : holes) {
                result.holes.add((Geometry) hole.clone());
            }
        }
        return result;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public double getArea() {
        // Shell area minus each hole's area. For example, a shell of 100 with holes of 10 and 5
        // gives 85. Overlapping holes are subtracted twice.
        double result = shell.getArea();
        if (holes != null) {
            for (Geometry hole : holes) {
                result = result - hole.getArea();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public double getVolume() {
        throw new UnsupportedOperationException("getVolume is unsupported for Polygon");
    }

    /**
     * Returns the calculated centroid for this polygon or null if there is no
     * calculated centroid.
     *
     * @return the calculated centroid for this polygon or null if there is no
     * calculated centroid
     */
    @Override
    @ScriptCallable
    public Point getCentroid() {
        // Uses the shell only; holes do not move the centroid.
        return this.shell.getCentroid();

    }

    /**
     * {@inheritDoc }
     */
    @Override
    @ScriptCallable
    public boolean isClosed() {
        // A closed polygon means a closed shell. Holes are not checked.
        if (this.shell != null) {
            return this.shell.isClosed();
        } else {
            return super.isClosed();
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Polygon)) {
            return false;
        }
        Polygon poly = (Polygon) obj;
        // Each field may be null, and two nulls count as equal. hashCode uses the same three
        // fields so that equal polygons hash alike.
        boolean srsEq = srs == null ? poly.srs == null : srs.equals(poly.srs);
        boolean shellEq = shell == null ? poly.shell == null : shell.equals(poly.shell);
        boolean holesEq = holes == null ? poly.holes == null : holes.equals(poly.holes);
        return srsEq && shellEq && holesEq;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean equals(Geometry geometry, double tolerance) {
        if (geometry == null) {
            return false;
        }
        if (geometry == this) {
            return true;
        }
        if (!(geometry instanceof Polygon)) {
            return false;
        }
        Polygon poly = (Polygon) geometry;
        boolean srsEq = srs == null ? poly.srs == null : srs.equals(poly.srs);
        // The tolerance applies to the shell only; the SRS must match exactly.
        boolean shellEq = shell == null ? poly.shell == null : shell.equals(poly.shell, tolerance);
        if (shellEq && srsEq) {
            if (holes == null && poly.holes == null) {
                return true;
            } else if (holes != null && poly.holes != null) {
                if (holes.size() != poly.holes.size()) {
                    return false;
                }
                boolean holesEq = true;
                for (int i = 0; i < holes.size(); i++) {
                    throw new UnsupportedOperationException("equals with tolerance is unsupported for Polygon");
                }
                return srsEq && shellEq && holesEq;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int hashCode() {
        int result = 42;
        result = 37 * result + (srs != null ? srs.hashCode() : 0);
        result = 37 * result + (shell != null ? shell.hashCode() : 0);
        result = 37 * result + (holes != null ? holes.hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean contains(Point point) {
        // A polygon with no shell points contains nothing.
        if (this.shell == null || this.shell.getPoints() == null || this.shell.getPoints().isEmpty()) {
            return false;
        }
        boolean result = shell.contains(point);
        // Holes are checked only once the point lies in the shell. A point inside any hole counts
        // as outside.
        if (result && holes != null) {
            for (Geometry hole : holes) {
                if (hole.contains(point)) {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public double getPerimeterLength() {
        // Counts the outer boundary only; hole boundaries are not added.
        return shell.getPerimeterLength();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public JSONObject asJSON() throws JSONException {
        // Writes "coordinates" as an array of rings whose only ring is the shell. With a null
        // shell that ring is empty.
        JSONArray coordsArray = new JSONArray();
        if (null != shell) {
            for (Iterator<Point> i = shell.getPoints().iterator(); i.hasNext();) {
                final Point point = i.next();
                coordsArray.put(point.getCoordinateArray());
            }
        }
        JSONArray shellHolesArray = new JSONArray();

        shellHolesArray.put(coordsArray);
        return super.asJSON().put(COORDS_KEY, shellHolesArray);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void populateFromJSON(JSONObject jsonObj) throws JSONException {
        try {
            if (jsonObj != null) {
                JSONArray jsonArray = jsonObj.getJSONArray(COORDS_KEY);
                JSONArray innerGeomsArray;
                // Ring 0 becomes the new shell, built in this polygon's SRS.
                for (int i = 0; i < jsonArray.length(); i++) {
                    innerGeomsArray = jsonArray.getJSONArray(i);
                    if (i == 0) {
                        shell = new LinearRing(getSrs());
                        shell.populateFromJSON(innerGeomsArray);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed JSON object is logged and shown as an alert instead of being thrown. The
            // shell may then be unchanged or partly filled.
            LOG.errorShowAlert(Polygon.class, "Error in populateFromJSON", e);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    @ScriptCallable
    public String toPresentationString() {
        return shell.toPresentationString();
    }

    @Override
    public List<Point> getPointList() {
        // Unlike getPoints, this leaves out hole points.
        return shell.getPoints();
    }
}

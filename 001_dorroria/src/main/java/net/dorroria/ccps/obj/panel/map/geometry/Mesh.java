/*
 * A grid of points that works out area, perimeter length, containment, centroid and display text
 * on the outline ring built by getPerimeter, so inner points only count in equals, clone, toString
 * and getPointList. getPerimeter takes the column count from the first row. A mesh has no volume
 * and no JSON form.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rectangular grid of points (rows of equal length), the warp grid of an image rectification.
 * Its outline is the perimeter ring walked around the grid's border.
 */
public class Mesh extends Geometry {

    private static final long serialVersionUID = 2365810437651299283L;

    static final String TYPE = "Mesh";

    private Point[][] points;

    public Mesh(SRS srs, Point[][] points) {
        super(srs);
        this.points = points;
    }

    /**
     * The grid itself, so callers may change it in place.
     */
    public Point[][] getPoints() {
        return points;
    }

    /**
     * The border of the grid: top row, right column, bottom row backwards, left column upwards.
     */
    public LinearRing getPerimeter() {
        // A null or empty grid, or an empty first row, has no perimeter; the area, length,
        // containment and display methods turn that null into zero, false or an empty string.
        if (points == null || points.length == 0 || points[0].length == 0) {
            return null;
        }
        int rows = points.length;
        int cols = points[0].length;
        List<Point> ring = new ArrayList<Point>();
        for (int j = 0; j < cols; j++) {
            ring.add(points[0][j]);
        }
        for (int i = 1; i < rows; i++) {
            ring.add(points[i][cols - 1]);
        }
        // Each border point is added once and the first is not repeated: a 3×3 grid gives 3 top, 2
        // right, 2 bottom and 1 left point, 8 in all. A single row skips this walk, which would
        // repeat the top row, and a single column skips the left walk below, which would repeat
        // the right column.
        if (rows > 1) {
            for (int j = cols - 2; j >= 0; j--) {
                ring.add(points[rows - 1][j]);
            }
        }
        if (cols > 1) {
            for (int i = rows - 2; i > 0; i--) {
                ring.add(points[i][0]);
            }
        }
        return new LinearRing(srs, ring);
    }

    @Override
    @ScriptCallable
    public String getType() {
        return TYPE;
    }

    @Override
    public double getArea() {
        LinearRing perimeter = getPerimeter();
        return perimeter == null ? 0D : perimeter.getArea();
    }

    @Override
    public double getPerimeterLength() {
        LinearRing perimeter = getPerimeter();
        return perimeter == null ? 0D : perimeter.getPerimeterLength();
    }

    @Override
    public double getVolume() {
        return 0D;
    }

    @Override
    @ScriptCallable
    public Point getCentroid() {
        // This is the area centroid of the outline ring, not an average of all grid points.
        return getPerimeter().getCentroid();
    }

    @Override
    public boolean contains(Point point) {
        LinearRing perimeter = getPerimeter();
        return perimeter != null && perimeter.contains(point);
    }

    @Override
    public String toString() {
        return TYPE + "[" + SRS_TEXT + srs + " POINTS:" + Arrays.deepToString(points) + "]";
    }

    @Override
    @ScriptCallable
    public String toPresentationString() {
        LinearRing perimeter = getPerimeter();
        return perimeter == null ? "" : perimeter.toPresentationString();
    }

    @Override
    public boolean equals(Geometry geometry, double tolerance) {
        if (geometry == this) {
            return true;
        }
        if (!(geometry instanceof Mesh)) {
            return false;
        }
        Mesh other = (Mesh) geometry;
        boolean srsEq = (srs == null) ? (other.srs == null) : srs.equals(other.srs);
        // Grids are compared by row count, then row length, then point by point within the
        // tolerance, so two grids with the same outline but different inner points are not equal.
        if (!srsEq || points.length != other.points.length) {
            return false;
        }
        for (int i = 0; i < points.length; i++) {
            if (points[i].length != other.points[i].length) {
                return false;
            }
            for (int j = 0; j < points[i].length; j++) {
                if (!points[i][j].equals(other.points[i][j], tolerance)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deep copy of the grid, so a transformation can replace the clone's points in place.
     */
    @Override
    public Object clone() {
        Point[][] copy = null;
        if (points != null) {
            copy = new Point[points.length][];
            for (int i = 0; i < points.length; i++) {
                copy[i] = new Point[points[i].length];
                for (int j = 0; j < points[i].length; j++) {
                    // Null cells stay null in the copy, so the grid keeps its shape.
                    copy[i][j] = points[i][j] == null ? null : (Point) points[i][j].clone();
                }
            }
        }
        return new Mesh(srs, copy);
    }

    @Override
    public List<Point> getPointList() {
        List<Point> result = new ArrayList<Point>();
        if (points != null) {
            for (Point[] row : points) {
                // The grid is flattened row by row, top row first; the list is new but holds the
                // grid's own Point objects.
                result.addAll(Arrays.asList(row));
            }
        }
        return result;
    }

    @Override
    public void populateFromJSON(JSONObject json) throws JSONException {
        // This always throws, so a mesh can't be read from JSON.
        throw new UnsupportedOperationException("A Mesh has no JSON form.");
    }
}

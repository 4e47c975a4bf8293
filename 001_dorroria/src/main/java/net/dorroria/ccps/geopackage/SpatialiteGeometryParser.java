/*
 * Turns geometry text such as "POINT(1 2)" or "POLYGON((0 0, 1 0, 1 1, 0 0))" into Geometry
 * objects that all carry the SRS passed in. parseGeometry picks a handler from the type-name
 * prefix and strips the outer parentheses. Each handler splits its text on fixed delimiters and
 * builds its result from smaller parts, down to handlePoint. Handlers may be called directly, but
 * they then expect text without the type name or the outer parentheses.
 */
package net.dorroria.ccps.geopackage;

import java.util.Locale;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

public class SpatialiteGeometryParser {

    /**
     * The enum constant names double as the upper-case prefixes that parseGeometry matches.
     */
    public enum GeometryType {
        POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON, GEOMETRYCOLLECTION
    }

    /**
     * Returns null for null, blank or unrecognised input; a SpatialLiteException from any handler
     * is rethrown with the full input string added.
     */
    public static Geometry parseGeometry(String geom, SRS srs) throws SpatialLiteException {
        if (geom == null || geom.trim().equals("")) {
            return null;
        }
        try {
            // Uppercasing with Locale.ENGLISH keeps the prefix match from depending on the default
            // locale, which can change letters such as 'i' in some languages.
            String upperGeom = geom.trim().toUpperCase(Locale.ENGLISH);
            if (upperGeom.startsWith(GeometryType.POINT.toString())) {

                // Takes the text after the first "(" and drops the last character, which is
                // assumed to be ")": "POINT (1 2)" gives "1 2".
                return handlePoint(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else if (upperGeom.startsWith(GeometryType.LINESTRING.toString())) {
                return handleLinestring(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else if (upperGeom.startsWith(GeometryType.POLYGON.toString())) {
                return handlePolygon(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else if (upperGeom.startsWith(GeometryType.MULTIPOINT.toString())) {
                return handleMultiPoint(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else if (upperGeom.startsWith(GeometryType.MULTILINESTRING.toString())) {
                return handleMultiLinestring(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else if (upperGeom.startsWith(GeometryType.MULTIPOLYGON.toString())) {
                return handleMultiPolygon(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else if (upperGeom.startsWith(GeometryType.GEOMETRYCOLLECTION.toString())) {
                // The pieces inside a collection go back through parseGeometry, so each must carry
                // its own type name.
                return handleGeometryCollection(upperGeom.substring(upperGeom.indexOf("(") + 1, upperGeom.length() - 1), srs);
            } else {
                return null;
            }
        } catch (SpatialLiteException e) {
            throw new SpatialLiteException("Failed to parse the string: " + geom, e);
        }
    }

    /**
     * Splits on single spaces and needs exactly two parts: "1 2" gives Point(srs, 1.0, 2.0). "1
     * 2" (two spaces) or "1 2 3" throws instead.
     */
    public static Point handlePoint(String geom, SRS srs) throws SpatialLiteException {
        String[] pointParts = geom.split(" ");
        if (pointParts.length == 2) {
            return new Point(srs, Double.valueOf(pointParts[0]), Double.valueOf(pointParts[1]));
        } else {
            throw new SpatialLiteException("There can only be two coordinates in a point");
        }
    }

    public static LineString handleLinestring(String geom, SRS srs) throws SpatialLiteException {
        return handleLinestring(geom, srs, false);
    }

    /**
     * With closed set, the result is a LinearRing, so handlePolygon can cast it. Points must be
     * separated by a comma and one space: "0 0, 1 1" gives two points.
     */
    public static LineString handleLinestring(String geom, SRS srs, boolean closed) throws SpatialLiteException {
        String[] lineStringPoints = geom.split(", ");
        if (lineStringPoints.length >= 1) {
            LineString lineString = null;
            if (closed) {
                lineString = new LinearRing(srs);
            } else {
                lineString = new LineString(srs);
            }
            for (String pointString : lineStringPoints) {
                lineString.addPoint(handlePoint(pointString, srs));
            }
            return lineString;
        } else {
            throw new SpatialLiteException("A LineString must have at least one point.");
        }
    }

    public static Polygon handlePolygon(String geom, SRS srs) throws SpatialLiteException {
        // Rings are split on "),(" with no space. For "(0 0, 1 0, 1 1, 0 0),(2 2, 3 2, 3 3, 2 2)"
        // this gives "(0 0, 1 0, 1 1, 0 0" and "2 2, 3 2, 3 3, 2 2)", and the replace calls below
        // strip any leftover parentheses.
        String[] polygonStringParts = geom.split("\\),\\(");
        if (polygonStringParts.length >= 1) {
            Polygon polygon = new Polygon(srs);
            boolean shellSet = false;

            for (String linestring : polygonStringParts) {
                if (!shellSet) {
                    // The first ring becomes the shell, and every later ring is added to the holes
                    // list in input order.
                    polygon.setShell((LinearRing) handleLinestring(linestring.replace("(", "").replace(")", ""), srs, true));
                    shellSet = true;
                } else {
                    polygon.getHoles().add(handleLinestring(linestring.replace("(", "").replace(")", ""), srs, true));
                }

            }

            return polygon;
        } else {
            throw new SpatialLiteException("A Polygon must consist of one exterior ring, and a number of interior rings");
        }
    }

    public static MultiGeometry handleMultiPoint(String geom, SRS srs) throws SpatialLiteException {
        // Points are split on a comma and one space, so the points must not be wrapped in their
        // own parentheses.
        String[] points = geom.split(", ");

        if (points.length >= 1) {

            MultiGeometry geometry = new MultiGeometry(srs);
            for (String point : points) {

                geometry.getGeometries().add(handlePoint(point, srs));

            }

            return geometry;
        } else {
            throw new SpatialLiteException("There must be at least one point in a multipoint geometry");
        }
    }

    public static MultiGeometry handleMultiLinestring(String geom, SRS srs) throws SpatialLiteException {
        // Splits on "),(" like handlePolygon, then drops the first and last character of each
        // piece before reading it as a line string.
        String[] linestrings = geom.split("\\),\\(");
        if (linestrings.length >= 1) {
            MultiGeometry geometry = new MultiGeometry(srs);

            for (String linestring : linestrings) {
                geometry.getGeometries().add(handleLinestring(linestring.substring(1, linestring.length() - 1), srs));
            }

            return geometry;
        } else {
            throw new SpatialLiteException("There must be at least one linestring in a multi-linestring");
        }
    }

    public static MultiGeometry handleMultiPolygon(String geom, SRS srs) throws SpatialLiteException {
        // Each piece loses its first and last character before handlePolygon reads it, so a piece
        // must still be wrapped in one extra pair of parentheses at that point.
        String[] polygonStrings = geom.split("\\),\\(");
        if (polygonStrings.length >= 1) {
            MultiGeometry geometry = new MultiGeometry(srs);

            for (String polygon : polygonStrings) {
                geometry.getGeometries().add(handlePolygon(polygon.substring(1, polygon.length() - 1), srs));
            }

            return geometry;
        } else {
            throw new SpatialLiteException("There must be at least one polygon in a multi-polygon");
        }
    }

    public static MultiGeometry handleGeometryCollection(String geom, SRS srs) throws SpatialLiteException {
        String[] geometryStrings = geom.split("\\),\\(");
        if (geometryStrings.length >= 1) {
            MultiGeometry geometry = new MultiGeometry(srs);

            for (String geometryString : geometryStrings) {
                geometry.getGeometries().add(parseGeometry(geometryString, srs));
            }

            return geometry;
        } else {
            throw new SpatialLiteException("There must be at least one geometry in a multi-geometry");
        }
    }
}

/*
 * Builds geometry objects from KML geometry elements read off an XmlPullParser, each tagged with
 * SRS.EPSG4326. handleGeometryElement walks events until a geometry end tag. It recurses into
 * itself for MultiGeometry children and, through the boundary helpers, for the LinearRing inside
 * each polygon boundary. The stream-level parsePoints finds a geometry's coordinates text, and the
 * string-level parsePoints splits it into points. All methods read and advance the same parser, so
 * each helper must leave it where its caller's loop can resume.
 */
package net.dorroria.ccps.kml.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.parser.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeometryParser {

    private static final String LINESTRING_ELEMENT = "LineString";

    private static final String LINEARRING_ELEMENT = "LinearRing";

    private static final String MULTIGEOMETRY_ELEMENT = "MultiGeometry";

    private static final String POINT_ELEMENT = "Point";

    private static final String POLYGON_ELEMENT = "Polygon";

    private static final String OUTER_BOUNDARY_IS_ELEMENT = "outerBoundaryIs";

    private static final String INNER_BOUNDARY_IS_ELEMENT = "innerBoundaryIs";

    private static final String COORDINATES_ELEMENT = "coordinates";

    /**
     * The same test ends handleGeometryElement's loop, so a new geometry type must be both
     * recognised here and built there.
     */
    public static boolean isGeometryElement(String elementName) {
        return LINESTRING_ELEMENT.equals(elementName) ||
                LINEARRING_ELEMENT.equals(elementName) ||
                MULTIGEOMETRY_ELEMENT.equals(elementName) ||
                POINT_ELEMENT.equals(elementName) ||
                POLYGON_ELEMENT.equals(elementName);
    }

    /**
     * Starts at the current event, which may be the geometry's start tag or an earlier one.
     * Returns the geometry built, or null if the loop reaches a geometry end tag having built
     * nothing. A later LineString, LinearRing or Polygon start replaces an earlier result.
     */
    public static Geometry handleGeometryElement(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        Geometry geometry = null;
        int eventType = xmlParser.getEventType();
        // The loop ends on the end tag of any of the five geometry names, not just the one it
        // started on. This is why nested rings must be fully consumed by the nested call.
        while ((eventType != XmlPullParser.END_TAG) || !isGeometryElement(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG) {
                if (POINT_ELEMENT.equals(xmlParser.getName())) {
                    List<Point> points = parsePoints(xmlParser);
                    if (points != null && points.size() > 0) {
                        // A Point returns at once with its first tuple, leaving the parser where
                        // the coordinates read stopped rather than at the Point end tag.
                        geometry = points.get(0);
                        break;
                    }
                } else if (POLYGON_ELEMENT.equals(xmlParser.getName())) {
                    // The polygon exists before its boundaries are read, so later innerBoundaryIs
                    // start tags in this loop can attach holes to it.
                    geometry = new Polygon(SRS.EPSG4326);
                    LinearRing shell = parseOuterBoundary(xmlParser);
                    if (shell != null) {
                        ((Polygon)geometry).setShell(shell);
                    }
                } else if (LINEARRING_ELEMENT.equals(xmlParser.getName())) {
                    List<Point> points = parsePoints(xmlParser);
                    if (points != null && points.size() > 0) {
                        geometry = new LinearRing(SRS.EPSG4326, points);
                    }
                } else if (LINESTRING_ELEMENT.equals(xmlParser.getName())) {
                    List<Point> points = parsePoints(xmlParser);
                    if (points != null && points.size() > 0) {
                        geometry = new LineString(SRS.EPSG4326, points);
                    }
                } else if (MULTIGEOMETRY_ELEMENT.equals(xmlParser.getName())) {
                    // It's a MultiGeometry.
                    Set<Geometry> innerGeometries = null;
                    // Steps past the MultiGeometry start tag; a recursive call that began on it
                    // would take this branch again and never return.
                    xmlParser.next();
                    Geometry innerGeom;
                    boolean done = false;
                    Geometry firstGeom = null;
                    // Each recursive call returns at a child's end tag, and next() moves past it.
                    // Collection stops when a call returns null, for example on meeting the
                    // MultiGeometry's own end tag with nothing built.
                    while (!done) {
                        innerGeom = handleGeometryElement(xmlParser);
                        if (innerGeom == null) {
                            done = true;
                        } else {
                            // The first child is held alone, and the set is created only when a
                            // second child arrives. So one LineString child returns that
                            // LineString unwrapped, while two children give a MultiGeometry of
                            // both in document order. LinkedHashSet drops a child equal to one
                            // already added.
                            if (firstGeom != null) {
                                if (innerGeometries == null) {
                                    innerGeometries = new LinkedHashSet<Geometry>();
                                    innerGeometries.add(firstGeom);
                                }
                                innerGeometries.add(innerGeom);
                            } else {
                                firstGeom = innerGeom;
                            }
                            xmlParser.next();
                        }
                    }

                    if (innerGeometries != null && innerGeometries.size() > 0) {
                        geometry = new MultiGeometry(SRS.EPSG4326, innerGeometries);
                    } else {
                        geometry = firstGeom;
                    }
                    // Re-check the current event without advancing the parser.
                    eventType = xmlParser.getEventType();
                    continue;
                } else if (INNER_BOUNDARY_IS_ELEMENT.equals(xmlParser.getName())) {
                    // A hole is added only when this loop already built a Polygon, and the hole
                    // list is created on first use.
                    Geometry hole = parseInnerBoundary(xmlParser);
                    if (hole != null) {
                        if (geometry instanceof Polygon) {
                            Collection<Geometry> holes = ((Polygon)geometry).getHoles();
                            if (holes == null) {
                                holes = new ArrayList<Geometry>();
                                ((Polygon)geometry).setHoles(holes);
                            }
                            holes.add(hole);
                        }
                    }
                }
            }
            eventType = xmlParser.next();
        }
        return geometry;
    }

    /**
     * Runs to the outerBoundaryIs end tag. Inside the element it steps past the start tag and
     * delegates to handleGeometryElement, keeping the result only if it is a LinearRing.
     */
    private static LinearRing parseOuterBoundary(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        LinearRing linearRing = null;
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !OUTER_BOUNDARY_IS_ELEMENT.equals(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG && OUTER_BOUNDARY_IS_ELEMENT.equals(xmlParser.getName())) {
                xmlParser.next();
                Geometry geom = handleGeometryElement(xmlParser);
                if (geom != null && geom instanceof LinearRing) {
                    linearRing = (LinearRing) geom;
                }
            }
            eventType = xmlParser.next();
        }
        return linearRing;
    }

    /**
     * Same walk as parseOuterBoundary, applied to one innerBoundaryIs element.
     */
    private static LinearRing parseInnerBoundary(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        LinearRing linearRing = null;
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !INNER_BOUNDARY_IS_ELEMENT.equals(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG && INNER_BOUNDARY_IS_ELEMENT.equals(xmlParser.getName())) {
                xmlParser.next();
                Geometry geom = handleGeometryElement(xmlParser);
                if (geom != null && geom instanceof LinearRing) {
                    linearRing = (LinearRing) geom;
                }
            }
            eventType = xmlParser.next();
        }
        return linearRing;
    }

    /**
     * Advances to the first coordinates start tag, reads its text and splits it. Returns null if
     * no coordinates text was read.
     */
    private static List<Point> parsePoints(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        String coordString;
        List<Point> points = null;
        int eventType = xmlParser.getEventType();
        while ((eventType != XmlPullParser.END_TAG) || !COORDINATES_ELEMENT.equals(xmlParser.getName())) {
            if (eventType == XmlPullParser.START_TAG && COORDINATES_ELEMENT.equals(xmlParser.getName())) {
                coordString = Util.getSimpleElementValue(COORDINATES_ELEMENT, xmlParser);
                points = parsePoints(coordString);
                break;
            }
            eventType = xmlParser.next();
        }
        return points;
    }

    /**
     * IN_WS lies between tuples, IN_X collects the first number and IN_Y the second. SKIP drops
     * further components until whitespace.
     */
    private static enum ParsingState {
        IN_WS, IN_X, IN_Y, SKIP
    }

    /**
     * Reads only the first two numbers of each comma-separated tuple. Traced on "1.5,2.5,10 3,4":
     * x=1.5 at the first comma and y=2.5 at the second adds a point, "10" is skipped until the
     * space, then x=3 and the trailing "4" gives two points. Empty text gives an empty list, and
     * "5" with no comma gives no point.
     */
    private static List<Point> parsePoints(String in) {
        List<Point> points = new ArrayList<Point>();
        ParsingState state = ParsingState.IN_WS;
        StringBuilder doubleBuf = new StringBuilder(20);
        Double x = null;
        Double y = null;
        for (int i = 0, n = in.length(); i < n;) {
            char c = in.charAt(i++);
            if (state == ParsingState.IN_WS) {
                if (!Character.isWhitespace(c)) {
                    state = ParsingState.IN_X;
                    doubleBuf.setLength(0);
                    doubleBuf.append(c);
                }
            } else if (state == ParsingState.IN_X) {
                if (c == ',') {
                    x = Util.quickParseDouble(doubleBuf.toString());
                    doubleBuf.setLength(0);
                    state = ParsingState.IN_Y;
                } else {
                    doubleBuf.append(c);
                }
            } else if (state == ParsingState.IN_Y) {
                if (c == ',') {
                    y = Util.quickParseDouble(doubleBuf.toString());
                    points.add(new Point(SRS.EPSG4326, x, y));
                    doubleBuf.setLength(0);
                    state = ParsingState.SKIP;
                } else if (Character.isWhitespace(c)) {
                    // A two-number tuple ends at whitespace, so its point is added here.
                    y = Util.quickParseDouble(doubleBuf.toString());
                    points.add(new Point(SRS.EPSG4326, x, y));
                    doubleBuf.setLength(0);
                    state = ParsingState.IN_WS;
                } else {
                    doubleBuf.append(c);
                }
            } else if (state == ParsingState.SKIP) {
                if (Character.isWhitespace(c)) {
                    state = ParsingState.IN_WS;
                }
            }
        }
        // A trailing "x,y" with no following separator still forms a point.
        if (state == ParsingState.IN_Y && x != null && doubleBuf.length() > 0) {
            // Text ending right after the x comma, as in "3,", leaves an empty buffer and adds no
            // point.
            y = Util.quickParseDouble(doubleBuf.toString());
            points.add(new Point(SRS.EPSG4326, x, y));
            doubleBuf.setLength(0);
        }
        return points;
    }

}

/*
 * Performs the same conversion into the panel's geometry classes, but for geometries from the
 * org.locationtech JTS packages. The entry point dispatches on runtime type: points, line strings
 * and polygons map directly, and MultiPoint, MultiLineString and MultiPolygon are expanded into a
 * MultiGeometry. The SRS string chosen at the entry point is passed down explicitly to every
 * member, ring and hole, so each object in the converted tree gets an SRS built from that one
 * string. Rings drop their repeated closing coordinate, and points carrying a panel geometry as
 * user data come back as AnchorPoint.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.AnchorPoint;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class JtsToWesGeometryConverterV2 {

    public static Geometry convert(org.locationtech.jts.geom.Geometry source) {
        if (source == null) {
            return null;
        }
        // The SRS string is "EPSG:" plus the SRID, so SRID 3857 gives "EPSG:3857" and an unset
        // SRID of 0 gives "EPSG:0".
        return convert(source, "EPSG:" + source.getSRID());
    }

    public static Geometry convert(org.locationtech.jts.geom.Geometry source, String srs) {
        if (source == null) {
            return null;
        }
        // Rings are LineStrings and are routed to the ring converter inside the LineString branch;
        // the multi types are GeometryCollections, so that check must come after the single types.
        if (source instanceof Point) {
            return convert((Point) source, srs);
        } else if (source instanceof LineString) {
            return convert((LineString) source, srs);
        } else if (source instanceof Polygon) {
            return convert((Polygon) source, srs);
        } else if (source instanceof GeometryCollection) {
            List<Geometry> geometries = convert((GeometryCollection) source, srs);
            // A HashSet discards member order and merges members that are equal under their equals
            // method.
            return new MultiGeometry(new SRS(srs), new HashSet<Geometry>(geometries));
        }
        throw new UnsupportedOperationException("Cannot convert class " + source.getClass());
    }

    private static List<Geometry> convert(GeometryCollection source, String srs) {
        if (source == null) {
            return null;
        }
        // Each member is dispatched with the srs given by the caller, not one derived from the
        // member's own SRID; a plain GeometryCollection matches none of these branches and throws.
        if (source instanceof MultiPoint) {
            List<Geometry> pts = new ArrayList<Geometry>();
            for (int i = 0; i < source.getNumGeometries(); i++) {
                Geometry p = convert(source.getGeometryN(i), srs);
                pts.add(p);
            }
            return pts;
        }else if (source instanceof MultiLineString) {
            List<Geometry> lns = new ArrayList<Geometry>();
            for (int i = 0; i < source.getNumGeometries(); i++) {
                Geometry l = convert(source.getGeometryN(i), srs);
                lns.add(l);
            }
            return lns;
        }else if (source instanceof MultiPolygon) {
            List<Geometry> mps = new ArrayList<Geometry>();
            for (int i = 0; i < source.getNumGeometries(); i++) {
                Geometry m = convert(source.getGeometryN(i), srs);
                mps.add(m);
            }
            return mps;
        }
        throw new UnsupportedOperationException("Cannot convert class " + source.getClass());
    }
    
    private static net.dorroria.ccps.obj.panel.map.geometry.Point convert(Coordinate coordinate, String srs) {
        net.dorroria.ccps.obj.panel.map.geometry.Point result = new net.dorroria.ccps.obj.panel.map.geometry.Point();
        result.setSrs(new SRS(srs));
        // Two-dimensional JTS coordinates carry a NaN z, which is skipped so the Point keeps its
        // own default.
        if (!Double.isNaN(coordinate.x)) {
            result.setX(coordinate.x);
        }
        if (!Double.isNaN(coordinate.y)) {
            result.setY(coordinate.y);
        }
        if (!Double.isNaN(coordinate.z)) {
            result.setZ(coordinate.z);
        }
        return result;
    }

    private static net.dorroria.ccps.obj.panel.map.geometry.Point convert(Point point, String srs) {
        net.dorroria.ccps.obj.panel.map.geometry.Point p = convert(point.getCoordinate(), srs);
        // Only user data that is a panel geometry produces an AnchorPoint; other user data is
        // ignored.
        if (point.getUserData() != null && (point.getUserData() instanceof net.dorroria.ccps.obj.panel.map.geometry.Geometry)) {
            return new AnchorPoint(p, (net.dorroria.ccps.obj.panel.map.geometry.Geometry) point.getUserData());
        } else {
            return p;
        }

    }

    private static Geometry convert(LineString lineString, String srs) {
        // Rings need their closing coordinate removed, so they get their own converter.
        if (lineString instanceof LinearRing) {
            return convert((LinearRing) lineString, srs);
        }
        net.dorroria.ccps.obj.panel.map.geometry.LineString result = new net.dorroria.ccps.obj.panel.map.geometry.LineString();
        result.setSrs(new SRS(srs));

        List<net.dorroria.ccps.obj.panel.map.geometry.Point> points = new ArrayList<net.dorroria.ccps.obj.panel.map.geometry.Point>();
        for (Coordinate coordinate : lineString.getCoordinates()) {
            points.add(convert(coordinate, srs));
        }
        result.setPoints(points);

        return result;
    }

    private static net.dorroria.ccps.obj.panel.map.geometry.LinearRing convert(LinearRing linearRing, String srs) {
        net.dorroria.ccps.obj.panel.map.geometry.LinearRing result = new net.dorroria.ccps.obj.panel.map.geometry.LinearRing();
        result.setSrs(new SRS(srs));
        List<net.dorroria.ccps.obj.panel.map.geometry.Point> points = new ArrayList<net.dorroria.ccps.obj.panel.map.geometry.Point>();
        for (Coordinate coordinate : linearRing.getCoordinates()) {
            points.add(convert(coordinate, srs));
        }
        // The ring's last coordinate repeats the first, so a triangle stored as four coordinates
        // becomes three points.
        points.remove(points.size() - 1);
        result.setPoints(points);

        return result;
    }

    private static net.dorroria.ccps.obj.panel.map.geometry.Polygon convert(Polygon polygon, String srs) {
        net.dorroria.ccps.obj.panel.map.geometry.Polygon result = new net.dorroria.ccps.obj.panel.map.geometry.Polygon();
        result.setSrs(new SRS(srs));
        // A polygon's exterior ring is a LinearRing, so the cast picks the ring converter and
        // drops the closing coordinate.
        result.setShell(convert((LinearRing) polygon.getExteriorRing(), srs));
        Set<net.dorroria.ccps.obj.panel.map.geometry.Geometry> holes = new HashSet<net.dorroria.ccps.obj.panel.map.geometry.Geometry>();
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            // Interior rings are declared as LineStrings, so they go through the LineString
            // converter, which hands rings on to the ring converter.
            holes.add(convert(polygon.getInteriorRingN(i), srs));
        }
        result.setHoles(holes);
        return result;
    }

}

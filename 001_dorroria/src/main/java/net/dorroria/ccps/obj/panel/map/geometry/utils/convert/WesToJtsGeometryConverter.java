/*
 * Turns the map panel's geometry classes into com.vividsolutions JTS geometries, all built by one
 * shared GeometryFactory. The entry point dispatches on runtime type: points, line strings, rings
 * and polygons are built from coordinates, and a MultiGeometry is converted member by member and
 * merged by the factory. Every coordinate passes through one helper that forces z to 0 and, when
 * the viewport height is not zero, mirrors y against it, so the one-argument convert leaves y
 * unchanged. Degenerate shapes are adjusted so JTS accepts them: one-point lines are doubled,
 * rings are closed, and polygons with too few shell points become their centroid.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.convert;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.AnchorPoint;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;

import org.apache.log4j.Logger;

public class WesToJtsGeometryConverter implements GeometryConverter {

    /**
     * A default GeometryFactory gives every output the floating precision model and SRID 0, so the
     * source's SRS is not carried over.
     */
    private static GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    private static final Logger LOG = Logger.getLogger(WesToJtsGeometryConverter.class);

    public static Geometry convert(net.dorroria.ccps.obj.panel.map.geometry.Geometry source) {
        return convert(source, 0);
    }

    public static Geometry convert(net.dorroria.ccps.obj.panel.map.geometry.Geometry source, int viewportHeight) {
        if (source == null) {
            return null;
        }

        // An AnchorPoint goes to the Point converter, which stores its relative geometry as the
        // JTS point's user data.
        if (source instanceof AnchorPoint) {
            return convert((Point) source, viewportHeight);
        }

        if (source instanceof Point) {
            return convert((Point) source, viewportHeight);
        }

        if (source instanceof Polygon) {
            Polygon p = (Polygon) source;
            LinearRing pRing = p.getShell();
            // Shell points are stored without the closing repeat, so more than two means at least
            // a triangle; a shell of one or two points becomes a single point at the ring's
            // centroid.
            if (pRing.getPoints().size() > 2) {
                return convert((Polygon) source, viewportHeight);
            } else {
                return convert(pRing.getCentroid(), viewportHeight);
            }
        }

        if (source instanceof LinearRing) {
            return convert((LinearRing) source, viewportHeight);
        }

        if (source instanceof LineString) {
            return convert((LineString) source, viewportHeight);
        }

        if (source instanceof MultiGeometry) {
            MultiGeometry multi = (MultiGeometry) source;
            Collection<net.dorroria.ccps.obj.panel.map.geometry.Geometry> geomSet = multi.getGeometries();
            if (geomSet != null) {
                return convert(geomSet, viewportHeight);
            }
            return convert(source, viewportHeight);
        }
        throw new UnsupportedOperationException("Cannot convert class " + source.getClass());
    }
    
    private static Geometry convert(Collection<net.dorroria.ccps.obj.panel.map.geometry.Geometry> geomSet, int viewportHeight) {
        Collection<Geometry> geoms = new ArrayList<Geometry>();
        for(net.dorroria.ccps.obj.panel.map.geometry.Geometry geom:geomSet){
            geoms.add(convert(geom, viewportHeight));
        }
        // buildGeometry picks the narrowest JTS type for the list: all points give a MultiPoint,
        // mixed kinds give a GeometryCollection, a single member is returned as itself, and an
        // empty list gives an empty GeometryCollection.
        return GEOMETRY_FACTORY.buildGeometry(geoms);
    }

    private static Coordinate convertToCoordinate(Point point, int viewportHeight) {
        // A new Coordinate starts at 0, 0 with a NaN z, so a NaN x or y in the source ends up as
        // 0.
        Coordinate result = new Coordinate();
        if (!Double.isNaN(point.getX())) {
            result.x = point.getX();
        }

        if (!Double.isNaN(point.getY())) {
            // Mirrors y for a top-down viewport, so with a height of 600 a y of 100 becomes 500; a
            // height of 0 means no flip.
            if (viewportHeight != 0) {
                result.y = viewportHeight - point.getY();
            } else {
                result.y = point.getY();
            }
        }
        // Any source elevation is dropped here.
        result.z = 0;
        return result;
    }

    private static com.vividsolutions.jts.geom.Point convert(Point point, int viewportHeight) {
        com.vividsolutions.jts.geom.Point p = GEOMETRY_FACTORY.createPoint(convertToCoordinate(point, viewportHeight));
        if (point instanceof AnchorPoint) {
            p.setUserData(((AnchorPoint) point).getRelativeGeometry());
        }
        return p;
    }

    private static com.vividsolutions.jts.geom.LineString convert(LineString polyline, int viewportHeight) {
        List<Coordinate> coordinates = new ArrayList<Coordinate>();
        for (Point point : polyline.getPoints()) {
            coordinates.add(convertToCoordinate(point, viewportHeight));
        }
        // JTS line strings need zero or at least two coordinates, so a lone point is repeated to
        // form a zero-length line.
        if (coordinates.size() == 1) {
            coordinates.add(new Coordinate(coordinates.get(0)));
        }
        return GEOMETRY_FACTORY.createLineString(coordinates.toArray(new Coordinate[]{}));
    }

    private static com.vividsolutions.jts.geom.LinearRing convert(LinearRing linearRing, int viewportHeight) {
        List<Coordinate> coordinates = new ArrayList<Coordinate>();
        for (Point point : linearRing.getPoints()) {
            coordinates.add(convertToCoordinate(point, viewportHeight));
        }
        coordinates.add(new Coordinate(coordinates.get(0))); //close the ring
        // This happens when the ring had two points: A, B, A becomes A, B, A, A.
        if (coordinates.size() == 3) {
            coordinates.add(new Coordinate(coordinates.get(0))); //a ring needs at least four coordinates
        }
        return GEOMETRY_FACTORY.createLinearRing(coordinates.toArray(new Coordinate[]{}));
    }

    private static com.vividsolutions.jts.geom.Polygon convert(Polygon polygon, int viewportHeight) {
        com.vividsolutions.jts.geom.LinearRing shell = convert(polygon.getShell(), viewportHeight);
        List<com.vividsolutions.jts.geom.LinearRing> holes = new ArrayList<com.vividsolutions.jts.geom.LinearRing>();
        for (net.dorroria.ccps.obj.panel.map.geometry.Geometry hole : polygon.getHoles()) {
            // Holes that are not LinearRings are skipped without a log entry, and rings with two
            // or fewer points are logged and left out so the polygon can still be built.
            if (hole instanceof LinearRing) {
                LinearRing ring = (LinearRing) hole;
                if (ring.getPoints().size() > 2) {
                    holes.add(convert(ring, viewportHeight));
                } else {
                    LOG.info("Found a linear ring with insufficient number of points");
                }
            }
        }
        return GEOMETRY_FACTORY.createPolygon(shell, holes.toArray(new com.vividsolutions.jts.geom.LinearRing[]{}));
    }
}

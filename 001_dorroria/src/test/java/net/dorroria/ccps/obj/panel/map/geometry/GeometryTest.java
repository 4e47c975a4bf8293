/*
 * Exercises the geometry model in three ways. Text forms of points, lines, polygons and
 * multi-geometries must parse back through Geometry.fromString into equal objects. Linear rings
 * and polygons must answer point-in-polygon and area queries. Converter must move points between
 * WGS84, UTM zone 33 and the British national grid and back. The logger and projection factories
 * are set once before any test.
 */
package net.dorroria.ccps.obj.panel.map.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.dorroria.ccps.log.Log4JLogger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.JavaGuiProjectionFactory;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.ProjectionFactory;

class GeometryTest {

    @BeforeAll
    static void setUp() {
        LoggerFactory.IMPL = new Log4JLogger();
        ProjectionFactory.IMPL = new JavaGuiProjectionFactory();
    }

    /**
     * Turns a flat x,y,x,y list into WGS84 points; the array length must be even.
     */
    private static List<Point> points(double... xy) {
        List<Point> result = new ArrayList<Point>();
        for (int i = 0; i < xy.length; i += 2) {
            result.add(new Point(SRS.EPSG4326, xy[i], xy[i + 1]));
        }
        return result;
    }

    @Test
    void textFormsParseBackThroughGeometryFromString() {
        Point point = new Point(SRS.EPSG4326, -75.5, 45.25, 12);
        Geometry parsedPoint = Geometry.fromString(point.toString());
        assertEquals(point, parsedPoint);
        // After the equality check, the z value 12 is also checked directly on the parsed point.
        assertEquals(12, ((Point) parsedPoint).getZ());

        LineString line = new LineString(SRS.EPSG4326, points(0, 0, 1, 1, 2, 0));
        assertEquals(line, Geometry.fromString(line.toString()));

        LinearRing hole = new LinearRing(SRS.EPSG4326, points(2, 2, 3, 2, 3, 3));
        Polygon polygon = new Polygon(SRS.EPSG4326, new LinearRing(SRS.EPSG4326, points(0, 0, 10, 0, 10, 10, 0, 10)),
                new ArrayList<Geometry>(Arrays.asList(hole)));
        Polygon parsedPolygon = (Polygon) Geometry.fromString(polygon.toString());
        // The shell and the single hole are compared one by one, not the polygon as a whole.
        assertEquals(polygon.getShell(), parsedPolygon.getShell());
        assertEquals(hole, parsedPolygon.getHoles().iterator().next());

        // Mixes a point, a line and a ring in one collection, so each kind must survive inside a
        // multi-geometry.
        MultiGeometry multi = new MultiGeometry(SRS.EPSG4326, Arrays.asList(point, line, polygon.getShell()));
        assertEquals(multi, Geometry.fromString(multi.toString()));
    }

    @Test
    void linearRingContainsIsPointInPolygon() {
        // An L shape: the notch at (7,7) lies inside the bounding box but outside the ring.
        LinearRing ring = new LinearRing(SRS.EPSG4326, points(0, 0, 10, 0, 10, 5, 5, 5, 5, 10, 0, 10));
        assertTrue(ring.contains(new Point(SRS.EPSG4326, 2, 8)));
        assertTrue(ring.contains(new Point(SRS.EPSG4326, 8, 2)));
        assertFalse(ring.contains(new Point(SRS.EPSG4326, 7, 7)));
        assertFalse(ring.contains(new Point(SRS.EPSG4326, -1, 5)));
        // An area of 75 is the 10 by 10 square minus the 5 by 5 notch cut from its top right
        // corner.
        assertEquals(75, ring.getArea(), 1e-9);

        Polygon withHole = new Polygon(SRS.EPSG4326, ring,
                new ArrayList<Geometry>(Arrays.asList(new LinearRing(SRS.EPSG4326, points(1, 1, 3, 1, 3, 3, 1, 3)))));
        // (2,2) lies inside the outer ring but also inside the hole, so the polygon must exclude
        // it.
        assertFalse(withHole.contains(new Point(SRS.EPSG4326, 2, 2)));
        assertTrue(withHole.contains(new Point(SRS.EPSG4326, 2, 8)));
    }

    @Test
    void srsProjectionRoundTrip() {
        // Longitude 15 is the central meridian of UTM zone 33: the equator there is at 500000, 0.
        SRS utm33 = SRS.valueOf("EPSG:32633");
        Point utm = (Point) Converter.convert(new Point(SRS.EPSG4326, 15, 0), utm33);
        assertEquals(500000, utm.getX(), 1e-3);
        assertEquals(0, utm.getY(), 1e-3);

        Point london = new Point(SRS.EPSG4326, -0.1275, 51.5072);
        // The London grid position is only checked against a box of plausible easting and northing
        // values, then converted back.
        Point grid = (Point) Converter.convert(london, SRS.EPSG27700);
        assertTrue(grid.getX() > 500000 && grid.getX() < 560000 && grid.getY() > 150000 && grid.getY() < 210000, grid.toString());
        // The equals overload with a tolerance allows differences up to 1e-7 degrees after the
        // round trip.
        assertTrue(london.equals(Converter.convert(grid, SRS.EPSG4326), 1e-7));
    }
}

/*
 * Serializes a geometry to Well-Known Text by walking it recursively and appending every piece to
 * one shared StringBuilder. asWKT dispatches on the geometry's type to the point, line string,
 * polygon or collection writers, and these call back into it for nested members. Degenerate shapes
 * are written as simpler types: a one-point line becomes POINT and a ring of two or fewer points
 * becomes a line. The buffer is never reset, so each later call on the same encoder appends to the
 * earlier output.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Transform a geometric object to its Well-Known Text representation.
 */
public class WKTEncoder {

    private final Geometry geom;

    private final OrdinateOrder ordinateOrder;

    private final StringBuilder buf;

    private final DecimalFormat decimalFormtter;

    public WKTEncoder(Geometry geom) {
        this(geom, OrdinateOrder.LON_LAT);
    }

    public WKTEncoder(Geometry geom, OrdinateOrder ordinateOrder) {
        this.geom = geom;
        this.ordinateOrder = ordinateOrder;
        buf = new StringBuilder();
        // Raising the fraction-digit limit above the pattern's nine keeps every digit while
        // dropping trailing zeros, so 2.0 prints as 2 and 1.25 as 1.25.
        decimalFormtter = new DecimalFormat("#.#########");
        decimalFormtter.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    public String asWKT() {
        return asWKT(geom);
    }

    /**
     * Nested calls also return the buffer, but only the outermost result is used; a type matching
     * no branch appends nothing.
     */
    private String asWKT(Geometry g) {
        if (g instanceof Point) {
            buf.append("POINT(");
            this.point((Point) g);
            buf.append(')');
        } else if (g instanceof Polygon) {
            polygon((Polygon) g);
        } else if (g instanceof LinearRing) {
            polygon((LinearRing) g, null);
        } else if (g instanceof LineString) {
            lineString((LineString) g);
        } else if (g instanceof MultiGeometry) {
            multiGeometry((MultiGeometry) g);
        }
        return buf.toString();
    }

    private void point(Point pt) {
        // X is treated as longitude: X=10, Y=50 gives "50 10" here and "10 50" in the default
        // order.
        if (ordinateOrder == OrdinateOrder.LAT_LON) {
            buf.append(decimalFormtter.format(pt.getY()));
            buf.append(' ');
            buf.append(decimalFormtter.format(pt.getX()));
        }
        else {
            buf.append(decimalFormtter.format(pt.getX()));
            buf.append(' ');
            buf.append(decimalFormtter.format(pt.getY()));
        }
    }

    /**
     * An empty collection yields "GEOMETRYCOLLECTION()".
     */
    private void multiGeometry(MultiGeometry mg) {
        buf.append("GEOMETRYCOLLECTION(");
        boolean first = true;
        for (Geometry g : mg.getGeometries()) {
            if (!first) {
                buf.append(",");
            }
            asWKT(g);
            first = false;
        }
        buf.append(")");
    }

    private void lineString(LineString ls) {
        if (GeometryUtils.countPoints(ls.getPoints()) == 1) {
            asWKT(ls.getPoints().get(0));    //point
        } else {
            buf.append("LINESTRING");
            this.handlePoints(ls.getPoints(), false);
        }
    }

    private void polygon(LinearRing shell, Collection<Geometry> holes) {
        // The shell is written as a line when it counts two or fewer points, and its holes are
        // then ignored.
        if (GeometryUtils.countPoints(shell.getPoints()) <= 2) {
            lineString(shell);   //line, not polygon
        } else {
            buf.append("POLYGON");
            buf.append('(');
            this.handlePoints(shell.getPoints(), true);
            if (holes != null && !holes.isEmpty()) {
                for (Geometry hole : holes) {
                    List<Point> points = ((LinearRing) hole).getPoints();
                    // Holes with fewer than three points are skipped silently; each kept ring is
                    // closed like the shell.
                    if (hole instanceof LinearRing && GeometryUtils.countPoints(points) >= 3) {
                        buf.append(",");
                        handlePoints(points, true);
                    }
                }
            }
            buf.append(')');
        }
    }

    private void polygon(Polygon poly) {
        this.polygon(poly.getShell(), poly.getHoles());
    }

    private void handlePoints(List<Point> points, boolean close) {
        buf.append('(');
        boolean first = true;
        for (Point pt : points) {
            if (!first) {
                buf.append(',');
            }
            this.point(pt);
            first = false;
        }
        // Repeats the first point when the ring is open, so (0 0,1 0,1 1) becomes (0 0,1 0,1 1,0
        // 0).
        if (close && points.size() > 0 && !points.get(0).equals(points.get(points.size() - 1))) {
            buf.append(',');
            this.point(points.get(0));
        }
        buf.append(')');
    }

}

package net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;

/**
 * Performs arbitrary geometry interpolating.  This requires subtypes to be specialized to interpolate a list of
 * discrete points on a regular grid.  Subclasses should generally NOT override the apply(Geometry) method.
 */
public abstract class Interpolation {
    /**
     * Interpolate an arbitrary geometry.
     *
     * @param geometry The geometry to interpolate.
     * @return The newly interpolated geometry.
     * @throws IllegalArgumentException If the type of the Geometry object is not supported by the Interpolation object.
     */
    public Geometry apply(Geometry geometry) {
        Geometry result = null;

        // A point is copied and not interpolated.
        if (geometry instanceof Point) {
            result = (Point) geometry.clone();
        } else if (geometry instanceof LinearRing) {
            LinearRing linearRing = new LinearRing(
                        ((LinearRing) geometry).getSrs(),
                        ((LinearRing) geometry).getPoints()
            );
            List<Point> points = linearRing.getPoints();
            if (points != null) {
                // Appends the first point so the closing edge is interpolated too, then removes
                // that duplicate afterwards. This relies on the last element of the returned list
                // being that appended point.
                points.add(points.get(0));
                points = apply(points);
                points.remove(points.size() - 1);
                linearRing.setPoints(points);
            }
            result = linearRing;

            // A ring left with exactly four points comes back as a Quadrilateral; any other count
            // comes back as a LinearRing.
            if (points.size() == 4) {
                result = new Quadrilateral(geometry.getSrs(), points);
            } else {
                result =  new LinearRing(geometry.getSrs(), points);
            }
        } else if (geometry instanceof LineString) {
            LineString lineString = (LineString) geometry.clone();
            List<Point> points = lineString.getPoints();
            if (points != null) {
                points = apply(lineString.getPoints());
                lineString.setPoints(points);
            }
            result = lineString;
        } else if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry.clone();

            polygon.setShell((LinearRing) apply(polygon.getShell()));

            if (polygon.getHoles() != null) {
                // Holes are collected in a HashSet, so equal results collapse into one and their
                // order is not kept.
                Set<Geometry> holes = new HashSet<Geometry>();

                for (Geometry hole : polygon.getHoles()) {
                    holes.add(apply(hole));
                }

                polygon.getHoles().clear();
                polygon.getHoles().addAll(holes);
            }

            result =  polygon;
        } else if (geometry instanceof MultiGeometry) {
            MultiGeometry multiGeometry = (MultiGeometry) geometry.clone();

            if (multiGeometry.getGeometries() != null) {
                // As with holes, equal members collapse into one and the original order is lost.
                Set<Geometry> geometries = new HashSet<Geometry>();

                for (Geometry workingGeometry : multiGeometry.getGeometries()) {
                    geometries.add(apply(workingGeometry));
                }

                multiGeometry.getGeometries().clear();
                multiGeometry.getGeometries().addAll(geometries);
            }

            result =  multiGeometry;
        } else {
            // A null geometry also ends here, because instanceof is false for null.
            throw new IllegalArgumentException("Geometry " + geometry + " is not of a supported type.");
        }

        return result;
    }

    /**
     * Do the actual work of interpolating a list of points.
     * @param points The list of points to interpolate.
     * @return The interpolated list of points.
     */
    protected abstract List<Point> apply(List<Point> points);
}

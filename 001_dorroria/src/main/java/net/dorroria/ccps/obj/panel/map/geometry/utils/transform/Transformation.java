/*
 * Dispatches a geometry by its runtime type, cloning containers and sending every contained point
 * through the subclass's single-point apply, and recursing for polygon shells, holes and
 * multi-geometry members. Nested results have their SRS cleared. The top-level result then gets
 * the input's SRS only if its own SRS is still null, so a point whose transform already set an SRS
 * keeps it.
 */
package net.dorroria.ccps.obj.panel.map.geometry.utils.transform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Mesh;
import net.dorroria.ccps.obj.panel.map.geometry.MultiGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.Quadrilateral;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Something that implements a transformation over arbitrary geometry objects.  There is little specificity around
 * the transformation at the SRS level.  To create a specific transformation then a new subclass should be
 * created.
 * 
 */
public abstract class Transformation {

    /**
     * Apply a geometric transform to a feature.
     * @param geometry The geometry to transform.
     * @return The newly transformed geometry.
     */
    public Geometry apply(Geometry geometry) {
        Geometry result = null;
        // A null geometry matches no branch below, so it ends in the IllegalArgumentException,
        // whose message then names null.
        SRS srs = geometry != null ? geometry.getSrs() : null;

        if (geometry instanceof Point) {

            result = apply((Point) geometry);

        } else if (geometry instanceof Envelope) {

            // Envelope is tested before LineString; its corner points are read through a
            // LineString cast and come back as a Quadrilateral rather than as an envelope.
            LineString lineString = (LineString) geometry.clone();
            List<Point> points = new ArrayList<Point>();
            for (Point point : lineString.getPoints()) {
                Point toAdd = apply(point);
                toAdd.setSrs(null);

                points.add(toAdd);
            }
            result = new Quadrilateral(null, points);

        } else if (geometry instanceof LineString) {

            LineString lineString = (LineString) geometry.clone();
            List<Point> points = new ArrayList<Point>();

            for (Point point : lineString.getPoints()) {
                Point toAdd = apply(point);
                toAdd.setSrs(null);

                points.add(toAdd);
            }
            lineString.setPoints(points);
            result = lineString;

        } else if (geometry instanceof Polygon) {

            Polygon polygon = (Polygon) geometry.clone();

            // The cast relies on the recursive call returning a LinearRing for the shell; the
            // LineString branch hands back the shell's own clone with its points replaced.
            polygon.setShell((LinearRing) apply(polygon.getShell()));

            if (polygon.getHoles() != null) {
                // Collecting into a HashSet drops holes that compare equal and does not keep their
                // order; the same holds for multi-geometry members below.
                Set<Geometry> holes = new HashSet<Geometry>();

                for (Geometry hole : polygon.getHoles()) {
                    Geometry toAdd = apply(hole);
                    // The SRS is cleared here and restored only on the top-level result, so nested
                    // parts carry no SRS of their own.
                    toAdd.setSrs(null);

                    holes.add(toAdd);
                }

                polygon.getHoles().clear();
                polygon.getHoles().addAll(holes);
            }

            result = polygon;

        } else if (geometry instanceof MultiGeometry) {

            MultiGeometry multiGeometry = (MultiGeometry) geometry.clone();

            if (multiGeometry.getGeometries() != null) {
                Set<Geometry> geometries = new HashSet<Geometry>();

                for (Geometry workingGeometry : multiGeometry.getGeometries()) {
                    Geometry toAdd = apply(workingGeometry);
                    toAdd.setSrs(null);

                    geometries.add(toAdd);
                }

                multiGeometry.getGeometries().clear();
                multiGeometry.getGeometries().addAll(geometries);
            }

            result = multiGeometry;

        } else if (geometry instanceof Mesh) {

            Mesh mesh = (Mesh) geometry.clone();
            Point[][] points = mesh.getPoints();

            for (int i = 0; i < points.length; i++) {
                // Every row is walked to the length of row zero, so the mesh grid must be
                // rectangular; a shorter row would throw ArrayIndexOutOfBoundsException.
                for (int j = 0; j < points[0].length; j++) {
                    Point toSet = apply(points[i][j]);
                    toSet.setSrs(null);

                    points[i][j] = toSet;
                }
            }

            result = mesh;
        } else {
            throw new IllegalArgumentException("Geometry " + geometry + " is not of a supported type.");
        }

        // Example: an Envelope becomes a Quadrilateral built with a null SRS, and this step then
        // gives it the envelope's SRS.
        if (result != null && result.getSrs() == null) {
            result.setSrs(srs);
        }
        
        return result;
    }

    /**
     * Apply the transformation to a single point.  Subtypes of this class MUST implement this method.
     * @param point The single point to transform.
     * @return The newly transformed Point. 
     */
    protected abstract Point apply(Point point);
}

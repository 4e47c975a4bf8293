package net.dorroria.ccps.obj.panel.map.geodesy.util;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geodesy.Ellipsoid;
import net.dorroria.ccps.obj.panel.map.geodesy.GeoException;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.Polygon;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Calculates the surface area of a geometry on the surface of the specified
 * ellipsoid. The geometry's coordinates are assumed to be geodetic - latitudes
 * and longitudes on an ellipsoid. Units are square kilometers.
 * 
 * The geometry must be no larger than a hemisphere of the ellipsoid, otherwise
 * the cross sum calculation for finding the orientation of the polygon will be
 * incorrect.
 */
public class SurfaceArea {

    /**
     * Calculates the surface area of a geometry on the surface of the specified
     * ellipsoid. The geometry's coordinates are assumed to be geodetic - 
     * latitudes and longitudes on an ellipsoid.
     * @param geom The geometry to measure
     * @param ell The Ellipsoid to use in the calculation
     * @return Area expressed in square kilometers.
     */
    public static double calculateArea(Geometry geom, Ellipsoid ell) throws GeoException {
        if (geom == null) {
            throw new GeoException("Cannot calculate area of a null geometry.");
        }

        try {
            if (geom instanceof LinearRing) {
                LinearRing sphereRing = (LinearRing) geom;
                double steradians = calculateAreaSteradians(sphereRing.getPoints(), null, 0);
                // Steradians times the mean radius squared gives square meters. For example, 1 sr
                // at a radius of 6,371,000 m is about 4.06e13 m², or 4.06e7 km².
                double areaSquareMeters = steradians * Math.pow(ell.getMeanRadius(), 2.0);
                areaSquareMeters /= 1e6; // convert to square kilometers
                return areaSquareMeters;
            } else if (geom instanceof Polygon) {
                Polygon poly = (Polygon) geom;
                double surfaceArea = 0;
                // Each hole is measured through this same method and the sum is subtracted from
                // the shell. A hole that is neither a ring nor a polygon adds 0.
                for (Geometry h : poly.getHoles()) {
                    surfaceArea += calculateArea(h, ell);
                }
                Geometry shell = poly.getShell();
                SRS oldSRS = shell.getSrs();
                // The shell is measured under the polygon's SRS, and its own SRS is put back
                // afterwards.
                shell.setSrs(poly.getSrs());
                surfaceArea = calculateArea(shell, ell) - surfaceArea;
                shell.setSrs(oldSRS);
                return surfaceArea;
            } else {
                // Geometries other than rings and polygons count as zero area.
                return 0.0;
            }
        } catch (Exception e) {
            // Every failure reaches the caller as a GeoException, including the
            // IllegalArgumentException from the steradian calculation.
            throw new GeoException(e);
        }
    }

    /**
     * Calculates the area of a spherical polygon on a unit sphere.
     * @param areaPoints Area to be calculated. Point coordinates are assumed to be
     * lat, lon. List is assumed to be a closed polygon, with first and last points
     * being identical or very similar. Area result is in "steradians". Steradians
     * can be converted to square meters by multiplying the square of the radius
     * of the sphere.
     * @param stepViewer An optional debugging aid to visualize the area algorithm in steps.
     * @param startingPoint An additional optimization hack. If areaPoints is an array
     * where you know that certain vertices are much more likely to be removed than others 
     * (e.g. the vertices are known to be arranged in a sine wave fashion and the 
     * preferred ears or convex vertices are known to be located at the peaks of the wave)
     * then you can decrease the runtime of the algorithm by setting the initial search point
     * to the peak most likely to be the preferred ear.
     * @return The area on the unit sphere, in steradians.
     */
    static double calculateAreaSteradians(List<Point> areaPoints, AreaStepViewer stepViewer, int startingPoint) {
        // This is a working copy: cutting vertices from it leaves the caller's list untouched.
        List<Point> currentFigure = new LinkedList<Point>();
        double area = 0.0;
        double cutArea = 0.0;
        double crossSum;

        if (areaPoints.size() < 3) {
            throw new IllegalArgumentException("Figure with fewer than three points cannot contain area.");
        }

        currentFigure.addAll(areaPoints);

        int prev;
        int cur;
        int next;
        int cutIndex = -1;
        int nSteps;

        // Besides summing, this drops colinear vertices from currentFigure, so it must run before
        // cutting. The sign of the sum decides which cuts count as negative.
        crossSum = getCrossSum(currentFigure);

        // Each pass removes one vertex, either a colinear one or a cut ear, until fewer than three
        // remain.
        while (currentFigure.size() >= 3) {
            // The first pass starts at startingPoint. Later passes start one vertex before the
            // last cut, wrapping to the end when the cut was at index 0.
            if (cutIndex == -1) {
                cur = startingPoint;
            } else if (cutIndex == 0) {
                cur = currentFigure.size() - 1;
            } else {
                cur = cutIndex - 1;
            }

            // This keeps the start index in range after the figure has shrunk or when
            // startingPoint is past the end.
            cur = Math.min(cur, currentFigure.size() - 1);

            // try to find the next convex triangle available for cutting
            for (nSteps = 0; nSteps < currentFigure.size(); nSteps++) {
                // find next left
                if (cur != 0) {
                    prev = cur - 1;
                } else {
                    prev = currentFigure.size() - 1;
                }
                // find next right
                if (cur != currentFigure.size() - 1) {
                    next = cur + 1;
                } else {
                    next = 0;
                }

                // Three colinear points? Delete the middle point and start over.
                if (colinear(currentFigure.get(prev),
                        currentFigure.get(cur),
                        currentFigure.get(next))) {
                    currentFigure.remove(cur);
                    cur = prev;
                    // With fewer than three vertices nothing more can be cut, so the area
                    // accumulated so far is returned.
                    if (currentFigure.size() < 3) {
                        // Early exit
                        return area;
                    }
                } else {

                    GeodesicTriangle tri = new GeodesicTriangle(currentFigure.get(prev),
                            currentFigure.get(cur),
                            currentFigure.get(next));

                    if (isCutAvailable(currentFigure, tri, prev, cur, next)) {
                        // The cut position is kept so that the next pass starts next to it.
                        cutIndex = cur;
                        cutArea = tri.getUnitSphereArea();
                        // if this is a concave cut, then the area must be negative
                        if (((tri.getCrossProduct() < 0) != (crossSum < 0))
                                && ((tri.getCrossProduct() >= 0) != (crossSum >= 0))) {
                            cutArea = -cutArea;
                        }
                        area += cutArea;
                        currentFigure.remove(cutIndex);
                        if (stepViewer != null) {
                            stepViewer.setStep(currentFigure, tri, cutArea, area);
                        }
                        break;
                    }
                }

                if (cur < currentFigure.size() - 1) {
                    cur++;
                } else {
                    cur = 0;
                }
            }
            // cutIndex is never reset to -1, so this can only fire on the first pass.
            if (cutIndex == -1) {
                throw new IllegalArgumentException(
                        "Unable to determine polygon vertex to cut.");
            }
        }

        // The sign depends on whether the vertices run clockwise or counter-clockwise, so only the
        // magnitude is returned.
        if (area < 0) {
            return -area;
        } else {
            return area;
        }
    }

    /*
     * Can this triangle be cut from the polygon? It can if no other vertex
     * of the polygon lies inside it.
     */
    private static boolean isCutAvailable(List<Point> figure, GeodesicTriangle tri, 
            int prev, int cur, int next) {
        boolean cutFound = true;

        for (int loop2 = 0; loop2 < figure.size(); loop2++) {
            // The triangle's own three vertices are skipped, since they always lie on it.
            if (loop2 != prev && loop2 != cur && loop2 != next) {
                Point testPoint = figure.get(loop2);
                // Does the triangle contain a point from the polygon?
                // Then this is not a convex cut - keep looking
                if (tri.contains(testPoint.getX(), testPoint.getY())) {
                    cutFound = false;
                    break;
                }
            }
        }

        return cutFound;
    }

    /*
     * Sums the cross products of all non-colinear vertex triples, removing
     * colinear middle points from the figure. The sign of the sum gives the
     * orientation of the polygon, which determines whether the area of a cut
     * is counted as positive or negative.
     */
    private static double getCrossSum(List<Point> currentFigure) {
        double crossSum = 0.0;

        int prev;
        int cur;
        int next;

        // find all colinear triples
        for (cur = 0; cur < currentFigure.size(); cur++) {
            if (cur != 0) {
                prev = cur - 1;
            } else {
                prev = currentFigure.size() - 1;
            }
            if (cur != currentFigure.size() - 1) {
                next = cur + 1;
            } else {
                next = 0;
            }

            // Three colinear points? Delete the middle point and start over.
            if (colinear(currentFigure.get(prev),
                    currentFigure.get(cur),
                    currentFigure.get(next))) {
                // This removes from the list passed in, so the caller's figure also loses its
                // colinear vertices.
                currentFigure.remove(cur);
                cur = prev;
            } else {
                GeodesicTriangle tri = new GeodesicTriangle(currentFigure.get(prev),
                        currentFigure.get(cur),
                        currentFigure.get(next));

                crossSum += tri.getCrossProduct();
            }
        }

        return crossSum;
    }
    /**
     * The threshold applies to the determinant below, in squared coordinate units.
     */
    private static double EPSILON = 0.0000000001;

    // Three colinear points determine a spherical triangle with 0 area.
    // In order to make calculations more tractable it's best to remove such points.
    // The sign of the cross product sum (which depends on whether the area polygon
    // is described by right turns or left turns) is determined by all non-colinear
    // points.
    private static boolean colinear(Point prev, Point cur, Point next) {
        // This is twice the signed planar area of the triangle in x/y. For example, (0,0), (1,1),
        // (2,2) gives 0·(1−2) + 1·(2−0) + 2·(0−1) = 0, so they are colinear.
        return Math.abs(
                (prev.getX() * (cur.getY() - next.getY()) +
                cur.getX() * (next.getY() - prev.getY()) +
                next.getX() * (prev.getY() - cur.getY()))) < EPSILON;
    }
}

/*
 * Static geometry helpers, many exposed to scripts through @ScriptCallable, that build EPSG:4326
 * points and envelopes, test and convert geometries, and measure distances. Metre measurements
 * reproject points to EPSG:4326 and sum Vincenty distances on the WGS84 ellipsoid. The line-based
 * methods first densify EPSG:4326 lines by geodesic interpolation, then use the planar helper
 * _projectPoint to find where a point falls on each segment. getClosestVertex builds on both: it
 * scores interior vertices by planar distance, or by along-line distance taken from
 * reverseMeasureDistanceAlongLineToPointInMeters. A separate group computes spherical haversine
 * distances from raw angles and from Geodetic2d/3d values.
 */
package net.dorroria.ccps.util;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geodesy.predefined.CommonEllipsoids;
import net.dorroria.ccps.obj.panel.map.geodesy.util.SurfaceDistance;
import net.dorroria.ccps.obj.panel.map.geometry.Circle;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.LinearRing;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.WKTEncoder;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.geometry.utils.interpolate.GeodesicInterpolation;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Geodetic3d;

import org.json.JSONException;

/**
 * Has no fields; every member is static, so the only mutation is rotate changing its point and
 * _projectPoint filling the caller's array.
 */
public class GeometryUtils implements CCPSLoadable {

    @ScriptCallable
    public static Boolean isGeometryWorldExtents(Geometry geom) {
        if (geom != null) {
            Envelope env = geom.getEnvelope();
            if (env != null) {
                Envelope projBounds = geom.getSrs().getProjectionInfo().getBounds();
                // True only when the geometry's envelope reaches or passes the projection bounds
                // on all four sides; an envelope exactly equal to the bounds also counts.
                return env.getMaxX() >= projBounds.maxX && env.getMinX() <= projBounds.minX && env.getMaxY() >= projBounds.maxY && env.getMinY() <= projBounds.minY;
            }
        }
        // Null geometries and geometries without an envelope are not treated as world-wide.
        return false;
    }

    @ScriptCallable
    public static Envelope createNewEnvelope() {
        return new Envelope(SRS.EPSG4326);
    }

    @ScriptCallable
    public static Point createNewPointFromDecimal(Number lat, Number lon) {
        // Point takes x before y, so longitude goes first even though the parameters are latitude,
        // longitude.
        return new Point(SRS.EPSG4326, lon.doubleValue(), lat.doubleValue());
    }

    @ScriptCallable
    public static Point createNewPointFromDMS(Number latDegNum, Number latMinNum, Number latSecNum, Number lonDegNum, Number lonMinNum, Number lonSecNum) {
        int latDeg = latDegNum.intValue();
        // The sign of the whole coordinate comes from the degrees alone: -1 for negative, 1 for
        // positive or zero, so a zero degree value always gives a positive (north or east) result.
        int latDir = latDeg != 0 ? latDeg / Math.abs(latDeg) : 1;
        latDeg *= latDir;
        // Missing minutes or seconds count as zero; they are added to the degree magnitude without
        // looking at their own sign.
        int latMin = latMinNum != null ? latMinNum.intValue() : 0;
        double latSec = latSecNum != null ? latSecNum.doubleValue() : 0;

        int lonDeg = lonDegNum.intValue();
        int lonDir = lonDeg != 0 ? lonDeg / Math.abs(lonDeg) : 1;
        lonDeg *= lonDir;
        int lonMin = lonMinNum != null ? lonMinNum.intValue() : 0;
        double lonSec = lonSecNum != null ? lonSecNum.doubleValue() : 0;

        // Example: -12° 30' 0" gives latDir -1, latDeg 12, and -(12 + (30*60 + 0)/3600) = -12.5.
        double lat = latDir * (latDeg + ((latMin * 60) + latSec) / 3600.0);
        double lon = lonDir * (lonDeg + ((lonMin * 60) + lonSec) / 3600.0);
        return new Point(SRS.EPSG4326, lon, lat);
    }

    @ScriptCallable
    public static boolean isPoint(Geometry geom) {
        return geom != null && (geom instanceof Point);
    }

    @ScriptCallable
    public static boolean isLine(Geometry geom) {
        // Closed line strings are not reported as lines.
        return geom != null && (geom instanceof LineString) && !geom.isClosed();
    }

    public static int countPoints(List<Point> points) {
        if (points == null) {
            return 0;
        }
        // A closing point equal to the first is not counted twice: a ring stored as A,B,C,D,A
        // returns 4, while a single point returns 1.
        if (points.size() > 1 && points.get(0).equals(points.get(points.size() - 1))) {
            return points.size() - 1;
        } else {
            return points.size();
        }
    }

    @ScriptCallable
    public static String asWKTString(Geometry geometry) {
        if (geometry != null) {
            try {
                // Geometries in another SRS are reprojected first, so the WKT is always in
                // EPSG:4326; a JSONException during encoding yields null, as does a null geometry.
                return new WKTEncoder(SRS.EPSG4326.equals(geometry.getSrs()) ? geometry : Converter.convert(geometry, SRS.EPSG4326)).asWKT();
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    @ScriptCallable
    public static Geometry geoFromString(String geoString) {
        try {
            // Any exception from parsing is swallowed and reported as null.
            return Geometry.fromString(geoString);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Rotates p in place by theta radians about (cx, cy), applying the 2D rotation matrix to the
     * offset from the centre and adding the centre back.
     */
    public static void rotate(Point p, double cx, double cy, double theta) {
        double x1 = p.getX() - cx;
        double y1 = p.getY() - cy;
        // Apply rotation matrix
        SRS srs = p.getSrs();
        double multiplier;
        // Pixel SRSs rotate by theta and every other SRS by -theta, so the same theta turns in the
        // opposite mathematical direction for map coordinates.
        if (srs.equals(SRS.IMAGE_PIXELS) || srs.equals(SRS.SCREEN_PIXELS)) {
            multiplier = 1;
        } else {
            multiplier = -1;
        }
        double x2 = x1 * Math.cos(multiplier * theta) - y1 * Math.sin(multiplier * theta);
        double y2 = x1 * Math.sin(multiplier * theta) + y1 * Math.cos(multiplier * theta);
        p.setX(x2 + cx);
        p.setY(y2 + cy);
    }


    @ScriptCallable
    public static Circle getCircleIfCircle(Geometry geom) {
        if (geom instanceof Circle) {
            return (Circle)geom;
        }
        // An open shape or one with fewer than 20 vertices is never treated as a circle.
        if (!geom.isClosed() || geom.getPointList().size() < 20) { // minimum for circle
            return null;
        }
        boolean circle = true;
        Point centroid = geom.getCentroid();
        // The first leg, centroid to centroid, is zero, so the radius is the geodesic distance
        // from the centroid to the first vertex.
        double radius = measureDistanceBetweenPointsInMeters(centroid, centroid, (Point) geom.getPointList().get(0));
        for (int i = 1; i < geom.getPointList().size(); i++) {
            double diff = Math.abs(radius - measureDistanceBetweenPointsInMeters(centroid, (Point) geom.getPointList().get(i)));
            // Every vertex must lie within 0.01 m of that radius; e.g. a radius of 500.000 m
            // rejects a vertex at 500.02 m.
            if (diff > 0.01) {
                circle = false;
                break;
            }
        }
        if (circle) {
            // The new Circle reuses the original point list and SRS.
            return new Circle(geom.getSrs(), geom.getPointList());
        }
        return null;
    }

    public static double measureDistanceBetweenPointsInMeters(List<Point> points) {
        return measureDistanceBetweenPointsInMeters(points.toArray(new Point[0]));
    }

    /**
     * Sums the WGS84 Vincenty distance over each consecutive pair; every point is reprojected to
     * EPSG:4326 and passed as latitude (Y) then longitude (X). One point or none gives 0.
     */
    public static double measureDistanceBetweenPointsInMeters(Point...points) {
        if (points == null || points.length <= 0) {
            return 0;
        }
        double totalMeters = 0;
        Point lastPoint = null;
        for (Point curPoint : points) {
            if (lastPoint != null) {
                Point geoP2 = (Point) Converter.convert(curPoint, SRS.EPSG4326);
                totalMeters += SurfaceDistance.calcVincentyDistance(CommonEllipsoids.WGS84, lastPoint.getY(), lastPoint.getX(), geoP2.getY(), geoP2.getX());
                // The converted point starts the next leg, so each point is converted once.
                lastPoint = geoP2;
            } else {
                lastPoint = (Point) Converter.convert(curPoint, SRS.EPSG4326);
            }
        }
        return totalMeters;
    }

    /**
     * Walks segments from the start adding whole segment lengths until the point lies on one
     * (projected distance under the tolerance), then adds only the part up to its projection; a
     * point never on the line yields the full line length.
     */
    public static double measureDistanceAlongLineToPointInMeters(LineString line, Point point) {
        if (line.getSrs().equals(SRS.EPSG4326)) {
            // Densifying along geodesics first means each planar projection below runs on short
            // pieces of the curve.
            line = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(line);
        }
        List<Point> linePoints = line.getPoints();
        if (linePoints == null || linePoints.isEmpty()) {
            return 0.0d;
        }
        if (!point.getSrs().equals(line.getSrs())) {
            point = (Point) Converter.convert(point, line.getSrs());
        }

        double distance = 0;

        double[] vals = new double[3];
        Point[] linePointArray = linePoints.toArray(new Point[linePoints.size()]);
        for (int i = 0; i < linePointArray.length - 1; i++) {
            Point pt1 = linePointArray[i];
            Point pt2 = linePointArray[i + 1];
            _projectPoint(pt1, pt2, point, vals);
            // Tolerance is in the line's own units: 1e-8 for EPSG:4326 degrees, the larger
            // constant for any other SRS.
            if (vals[2] < (line.getSrs().equals(SRS.EPSG4326) ? 0.00000001 : 0.0011131949079327356)) {
                Point projPoint = new Point(line.getSrs(), vals[0], vals[1]);
                distance += measureDistanceBetweenPointsInMeters(pt1, projPoint);
                break;
            }
            distance += measureDistanceBetweenPointsInMeters(pt1, pt2);
        }

        return distance;
    }

    /**
     * Mirrors measureDistanceAlongLineToPointInMeters but walks from the last vertex backwards,
     * starting at routeLength and subtracting each segment; with routeLength equal to the line
     * length the result is the distance from the start to the point.
     */
    public static double reverseMeasureDistanceAlongLineToPointInMeters(LineString line, Point point, double routeLength) {
        if (line.getSrs().equals(SRS.EPSG4326)) {
            line = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(line);
        }
        List<Point> linePoints = line.getPoints();
        if (linePoints == null || linePoints.isEmpty()) {
            return 0.0d;
        }
        if (!point.getSrs().equals(line.getSrs())) {
            point = (Point) Converter.convert(point, line.getSrs());
        }

        double distance = routeLength;

        double[] vals = new double[3];
        for (int i = linePoints.size() - 2; i >= 0; i--) {
            Point pt1 = linePoints.get(i + 1);
            Point pt2 = linePoints.get(i);
            _projectPoint(pt1, pt2, point, vals);
            if (vals[2] < (line.getSrs().equals(SRS.EPSG4326) ? 0.00000001 : 0.0011131949079327356)) {
                Point projPoint = new Point(line.getSrs(), vals[0], vals[1]);
                distance -= measureDistanceBetweenPointsInMeters(pt1, projPoint);
                break;
            }
            distance -= measureDistanceBetweenPointsInMeters(pt1, pt2);
        }

        return distance;
    }

    /**
     * Returns the nearest point on the line to sourcePoint, in the line's SRS and after
     * densification for EPSG:4326. Each segment's closest point comes from _projectPoint and the
     * smallest distance wins, earlier segments winning ties.
     */
    public static Point projectPointOntoLine(Point sourcePoint, LineString lineString) {
        if (lineString.getSrs().equals(SRS.EPSG4326)) {
            lineString = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(lineString);
        }
        List<Point> linePoints = lineString.getPoints();
        if (linePoints == null || linePoints.isEmpty()) {
            return null;
        }
        if (!sourcePoint.getSrs().equals(lineString.getSrs())) {
            sourcePoint = (Point) Converter.convert(sourcePoint, lineString.getSrs());
        }
        double snapX = 0;
        double snapY = 0;
        double dist = Double.MAX_VALUE;
        double[] vals = new double[3];
        Point[] linePointArray = linePoints.toArray(new Point[linePoints.size()]);
        for (int i = 0; i < linePointArray.length; i++) {
            Point pt1 = linePointArray[i];
            Point pt2;
            // The closing segment from the last vertex back to the first is tested only for a
            // LinearRing.
            if (i == linePointArray.length - 1) {
                if (lineString instanceof LinearRing) {
                    pt2 = linePointArray[0];
                } else {
                    break;
                }
            } else {
                pt2 = linePointArray[i + 1];
            }

            _projectPoint(pt1, pt2, sourcePoint, vals);

            if (vals[2] < dist) {
                dist = vals[2];
                snapX = vals[0];
                snapY = vals[1];
            }
        }

        return new Point(sourcePoint.getSrs(), snapX, snapY);
    }

    /**
     * Writes into vals the closest point on segment pt1-pt2 to sourcePoint (x, y) and its planar
     * distance, all in the points' own units.
     */
    private static void _projectPoint(Point pt1, Point pt2, Point sourcePoint, double[] vals) {
        double minX = Math.min(pt1.getX(), pt2.getX());
        double maxX = Math.max(pt1.getX(), pt2.getX());
        double minY = Math.min(pt1.getY(), pt2.getY());
        double maxY = Math.max(pt1.getY(), pt2.getY());

        // pos is the projection parameter, 0 at pt1 and 1 at pt2. Example: pt1 (0,0), pt2 (10,0),
        // source (3,4) gives pos 0.3, foot (3,0), distance 4.
        double pos = (((sourcePoint.getY() - pt1.getY()) * (pt2.getY() - pt1.getY())) + ((sourcePoint.getX() - pt1.getX()) * (pt2.getX() - pt1.getX()))) / (((pt2.getY() - pt1.getY()) * (pt2.getY() - pt1.getY())) + ((pt2.getX() - pt1.getX()) * (pt2.getX() - pt1.getX())));
        double x = pt1.getX() + (pos * (pt2.getX() - pt1.getX()));
        double y = pt1.getY() + (pos * (pt2.getY() - pt1.getY()));
        // A foot outside the segment's bounding box falls back to the nearer endpoint: source
        // (-2,1) gives foot (-2,0), so pt1 at distance √5 is chosen. A zero-length segment makes
        // pos NaN, which fails every comparison and also takes this path.
        boolean valid = (x >= minX && x <= maxX) && (y >= minY && y <= maxY);

        double dist;
        if (valid) {
            dist = distance(sourcePoint.getX(), x, sourcePoint.getY(), y);
        } else {
            double dist1 = distance(sourcePoint, pt1);
            double dist2 = distance(sourcePoint, pt2);
            // Equal endpoint distances pick pt2.
            if (dist1 < dist2) {
                dist = dist1;
                x = pt1.getX();
                y = pt1.getY();
            } else {
                dist = dist2;
                x = pt2.getX();
                y = pt2.getY();
            }
        }

        vals[0] = x;
        vals[1] = y;
        vals[2] = dist;
    }

    public static double distance(Point pt1, Point pt2) {
        return distance(pt1.getX(), pt2.getX(), pt1.getY(), pt2.getY());
    }

    /**
     * Planar Euclidean distance in coordinate units; the argument order is x1, x2, y1, y2, not two
     * points' x,y pairs.
     */
    public static double distance(double x1, double x2, double y1, double y2) {
        return Math.sqrt(((x2 - x1) * (x2 - x1)) + ((y2 - y1) * (y2 - y1)));
    }

    /**
     * Sums geodesic lengths between consecutive vertices after densification; an empty or
     * single-point line gives 0.
     */
    public static double measureLineInMeters(LineString line) {
        if (line.getSrs().equals(SRS.EPSG4326)) {
            line = (LineString) new GeodesicInterpolation(CommonEllipsoids.WGS84).apply(line);
        }
        List<Point> linePoints = line.getPoints();
        if (linePoints == null || linePoints.isEmpty()) {
            return 0;
        }

        double distance = 0;

        for (int i = 0; i < linePoints.size() - 1; i++) {
            distance += measureDistanceBetweenPointsInMeters(linePoints.get(i), linePoints.get(i + 1));
        }

        return distance;
    }

    public static GeometryUtils.PointWithAngle getClosestVertex(LineString lineString, Point point, double vertexMinAngle) {
        return getClosestVertex(lineString, point, vertexMinAngle, 0.0d, 0.0d, 0.0d, false);
    }

    public static PointWithAngle getClosestVertexAlongLineLimited(LineString lineString, Point point, double vertexMinAngle, double pointDistanceAlongLine, double routeLength, double limit) {
        return getClosestVertex(lineString, point, vertexMinAngle, pointDistanceAlongLine, routeLength, limit, true);
    }

    /**
     * Scans interior vertices from the end towards the start, skipping those whose turn is too
     * slight, and keeps the one nearest the point: by planar distance, or in along-line mode by
     * |pointDistanceAlongLine - p2Distance|. Returns null for fewer than 3 vertices or when every
     * vertex is skipped.
     */
    private static PointWithAngle getClosestVertex(LineString lineString, Point point, double vertexMinAngle, double pointDistanceAlongLine, double routeLength, double limit, boolean alongLine) {
        List<Point> linePoints = lineString.getPoints();
        if (linePoints == null || linePoints.size() < 3) {
            return null;
        }

        if (!point.getSrs().equals(lineString.getSrs())) {
            point = (Point)Converter.convert(point, lineString.getSrs());
        }

        Point[] linePointArray = linePoints.toArray(new Point[linePoints.size()]);
        Point vertex = null;
        double vertexAngle = 0;
        double distance = Double.MAX_VALUE;
        double p2Distance = 0;
        for (int i = linePointArray.length - 2; i > 0; i--) {
            Point p1 = linePointArray[i - 1];
            Point p2 = linePointArray[i];
            Point p3 = linePointArray[i + 1];

            double p12 = distance(p1, p2);
            double p13 = distance(p1, p3);
            double p23 = distance(p2, p3);
            // Interior angle at p2 by the law of cosines, PI meaning straight. E.g.
            // (0,0),(1,0),(2,0): (1+1-4)/2 = -1, angle PI, so any positive vertexMinAngle skips
            // it. A repeated point makes the divisor 0 and the angle NaN.
            double angle = Math.acos((p12 * p12 + p23 * p23 - p13 * p13) / (2.0 * p12 * p23));

            // With vertexMinAngle of 0 no vertex is filtered, NaN angles included.
            if (vertexMinAngle > 0.0d && (Double.isNaN(angle) || Math.PI - angle < vertexMinAngle)) {
                continue;
            }
            if (alongLine) {
                p2Distance = reverseMeasureDistanceAlongLineToPointInMeters(lineString, p2, routeLength);
                // routeLength - p2Distance is the vertex's along-line distance from the end;
                // scanning from the end, the first vertex beyond limit stops the search.
                if (routeLength - p2Distance > limit) {
                    break;
                }
            }
            double _distance = alongLine ? Math.abs(pointDistanceAlongLine - p2Distance) : distance(point, p2);
            // The strict comparison keeps the first vertex found, i.e. the one nearer the end of
            // the line, on ties.
            if (_distance < distance) {
                vertex = p2;
                double x12 = p2.getX() - p1.getX();
                double x23 = p3.getX() - p2.getX();
                double y12 = p2.getY() - p1.getY();
                double y23 = p3.getY() - p2.getY();
                // atan2's first argument is the cross product of edges p1→p2 and p2→p3, so the
                // stored value is positive for a counter-clockwise turn and negative for a
                // clockwise one in y-up coordinates.
                vertexAngle = Math.atan2(x12 * y23 - x23 * y12, x12 * y12 + x23 * y23);

                distance = _distance;
            }
        }
        return vertex == null ? null : new GeometryUtils.PointWithAngle(vertex.getSrs(), vertex.getX(), vertex.getY(), vertexAngle);
    }


    /**
     * A Point that also carries the turn value computed by getClosestVertex.
     */
    public static class PointWithAngle extends Point {
        private static final long serialVersionUID = -6581214773162560763L;

        private double angle;

        public PointWithAngle(SRS srs, double x, double y, double angle) {
            super(srs, x, y);
            this.angle = angle;
        }

        public double getAngle() {
            return this.angle;
        }
    }
    /**
     * Returns distance in meters from a latitude/longitude pairs.
     * */
    public static double getDistanceFromDegrees(double lon1, double lat1, double lon2, double lat2) {
        // Each input is multiplied by the degrees-to-radians factor before the haversine step.
        return getDistanceFromRadians(lon1 * 0.01745329238474369, lat1 * 0.01745329238474369, lon2 * 0.01745329238474369, lat2 * 0.01745329238474369);
    }

    /**
     * Returns distance in meters from a latitude/longitude pairs in radians.
     * */
    public static double getDistanceFromRadians(double lon1, double lat1, double lon2, double lat2) {
        double radius = 6378137.0; // WGS84 radius in meters
        double dLat = lat2 - lat1;
        double dLon = lon2 - lon1;
        // Haversine formula on a sphere of the WGS84 equatorial radius. Example: one degree of
        // longitude on the equator gives q ≈ 0.017453, about 111,319 m.
        double p = Math.pow(Math.sin(dLat/2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon/2), 2);
        double q = 2 * Math.atan2(Math.sqrt(p), Math.sqrt(1 - p));
        return radius * q;
    }

    public static double getDistance(Geodetic3d a, Geodetic3d b) {
        double latLonDistance = GeometryUtils.getDistanceFromRadians(
                a.getLongitude(), a.getLatitude(), b.getLongitude(), b.getLatitude() );
        // Surface distance and height difference are combined as the sides of a right triangle;
        // latitude and longitude are passed on as radians.
        double latLonAltDistance = Math.sqrt(
                Math.pow(latLonDistance, 2)
                        +  Math.pow( a.getHeight() - b.getHeight(), 2 ) );
        return latLonAltDistance;
    }
    public static double getDistance(Geodetic2d a, Geodetic2d b) {
        double latLonDistance = GeometryUtils.getDistanceFromRadians(
                a.getLongitude(), a.getLatitude(), b.getLongitude(), b.getLatitude() );
        return latLonDistance;
    }
}

package net.dorroria.ccps.geopackage.routes;

import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.util.GeometryUtils;

/**
 * Normalises a route's points against its line. Start and End are pinned to the line's ends, and
 * other points are moved onto the line, preferring a nearby vertex. Work is done in place on the
 * Route and its RoutePoints.
 */
public class GeoPackageRouteValidator {

    /**
     * Start and End are fixed first so that the second pass can skip them by name.
     * routePointDistances maps a point name to a precomputed distance along the route; a stored
     * value is used instead of measuring.
     */
    public static void validateRoute(final Route route, final HashMap<String, Double> routePointDistances) {
        ensureRouteHasStartAndEndPoints(route);

        ensureAllPointsLieOnRoute(route, routePointDistances);
    }

    /**
     * Only the first point named exactly "Start" and the first named exactly "End" are matched, so
     * later duplicates are left as they are. Missing ones are appended, built from a clone of the
     * line's end point rather than the line's own Point object.
     */
    private static void ensureRouteHasStartAndEndPoints(final Route route) {
        final LineString routeLine = route.getRouteLine();
        final List<Point> linePoints = routeLine.getPoints();

        // A null or single-point line has no ends to anchor, so nothing is added either.
        if (linePoints == null || linePoints.size() < 2) {
            //
            // no start or end points to check
            //
            return;
        }

        final Point start = linePoints.get(0);
        final Point end = linePoints.get(linePoints.size() - 1);

        boolean foundStart = false;
        boolean foundEnd = false;

        for (final RoutePoint routePoint : route.getRoutePoints()) {
            if (!foundStart && "Start".equals(routePoint.getName())) {
                //
                // this is the start point
                //
                if (!routePoint.getPoint().equals(start)) {
                    //
                    // ensure coords exactly match up
                    //
                    routePoint.getPoint().setSrs(start.getSrs());
                    // The coordinates are written into the existing Point, which bypasses
                    // RoutePoint.setPoint's change tracking, so the updated flag is set by hand.
                    routePoint.getPoint().setX(start.getX());
                    routePoint.getPoint().setY(start.getY());
                    routePoint.setUpdated(true);
                }
                foundStart = true;
            } else if (!foundEnd && "End".equals(routePoint.getName())) {
                //
                // this is the end point
                //
                if (!routePoint.getPoint().equals(end)) {
                    //
                    // ensure coords exactly match up
                    //
                    routePoint.getPoint().setSrs(end.getSrs());
                    routePoint.getPoint().setX(end.getX());
                    routePoint.getPoint().setY(end.getY());
                    routePoint.setUpdated(true);
                }
                foundEnd = true;
            }

            if (foundStart && foundEnd) {
                //
                // found both points already - no need to search through route points anymore
                //
                break;
            }
        }

        // Start is added before End, so when both are missing Start comes first in the list.
        if (!foundStart) {
            //
            // start point is missing
            //
            createAndAddStartPoint(route, start);
        }

        if (!foundEnd) {
            //
            // end point is missing
            //
            final RoutePoint endRoutePoint = new RoutePoint((Point) end.clone());
            endRoutePoint.setName("End");
            endRoutePoint.setAction("STOP, END OF ROUTE");
            route.addRoutePoint(endRoutePoint);
        }

    }

    /**
     * Public so that callers can add a Start point on their own. Returns the point it appended.
     */
    public static RoutePoint createAndAddStartPoint(final Route route, final Point start) {
        final RoutePoint startRoutePoint = new RoutePoint((Point) start.clone());
        startRoutePoint.setName("Start");
        startRoutePoint.setAction("START");
        route.addRoutePoint(startRoutePoint);

        return startRoutePoint;
    }

    /**
     * Start and End are skipped because the earlier step already placed them. The name match here
     * ignores case, unlike the exact match there.
     */
    private static void ensureAllPointsLieOnRoute(final Route route, final HashMap<String, Double> routePointDistances) {
        final LineString routeLine = route.getRouteLine();
        final List<Point> linePoints = routeLine.getPoints();

        if (linePoints == null || linePoints.size() < 2) {
            //
            // route line has fewer than two points - nothing to check
            //
            return;
        }

        // Measured once; it is used only by the end-of-route vertex snap below.
        final double routeLength = GeometryUtils.measureLineInMeters(routeLine);

        for (final RoutePoint routePoint : route.getRoutePoints()) {
            if ("start".equalsIgnoreCase(routePoint.getName())
                || "end".equalsIgnoreCase(routePoint.getName())) {
                continue;
            }

            //
            // check first if the point lies on the route line
            //
            final Point projectedPoint = GeometryUtils.projectPointOntoLine(routePoint.getPoint(), routeLine);
            final double projectedDistance = GeometryUtils.distance(projectedPoint, routePoint.getPoint());

            // The 1e-12 tolerance absorbs floating-point error from the projection; anything
            // further counts as off the line.
            if (projectedDistance > 1e-12) {
                //
                // The point is off the route line.  It *should* be snapped onto the route
                // line, but if possible it would be better to snap it to a vertex
                //
                // Find the closest vertex to the point
                //
                Point destPoint = projectedPoint;
                final GeometryUtils.PointWithAngle vertex = GeometryUtils.getClosestVertex(routeLine, routePoint.getPoint(), 0.250);
                if (vertex != null) {
                    final double vertexDistance = GeometryUtils.distance(vertex, routePoint.getPoint());
                    // check buffer distance to avoid snapping a capture point onto a vertex when it should not get
                    // snapped at all
                    double threshold = 1.0;
                    // Converts metres to degrees at about 111319.49 m per degree, so 1 m becomes
                    // about 8.98e-6 degrees.
                    if (routeLine.getSrs().equals(SRS.EPSG4326)) {
                        //
                        // adjust the threshold to degrees from meters
                        //
                        threshold /= 111319.49079327355;
                    }
                    // Otherwise the point goes to its projected position on the line.
                    if (vertexDistance < threshold) {
                        destPoint = vertex;
                    }
                }

                //
                // move the route point onto the line (or vertex)
                //
                routePoint.setPoint(destPoint);
                routePoint.setUpdated(true);
                // An off-line point is only moved onto the line in this pass. The end-of-route
                // vertex snap below applies only to points already on the line, so it can happen
                // only on a later call.
                continue;
            }

            // Further snapping needs all three: a groupable point, the keeper's snap flag switched
            // on, and a route that is being captured.
            if (!routePoint.isGroupable() || !GeoPackageRouteKeeper.SNAP_POINTS_TO_VERTEX || !route.isBeingCaptured()) {
                //
                // point is already on the route - nothing to do; also skip snapping a point if this feature is disabled
                //
                continue;
            }

            double pointDistanceAlongRoute;
            // Distances are keyed by name, so points that share a name share one stored distance.
            if (routePointDistances.containsKey(routePoint.getName())) {
                pointDistanceAlongRoute = routePointDistances.get(routePoint.getName());
            } else {
                pointDistanceAlongRoute = GeometryUtils.measureDistanceAlongLineToPointInMeters(routeLine, routePoint.getPoint());
            }

            // For example, on a 500 m route a point at 480 m is 20 m from the end, so it qualifies
            // only if the buffer is at least 20 m.
            if (Math.abs(routeLength - pointDistanceAlongRoute) > GeoPackageRouteKeeper.CNP_BUFFER_METERS) {
                //
                // only snap points lying near the end of the route
                //
                continue;
            }

            final GeometryUtils.PointWithAngle vertex = GeometryUtils.getClosestVertexAlongLineLimited(routeLine, routePoint.getPoint(), 0.5, pointDistanceAlongRoute, routeLength, (GeoPackageRouteKeeper.CNP_BUFFER_METERS * 1.5));
            if (vertex == null) {
                continue;
            }

            // The gap is measured along the route, not in a straight line. The vertex must lie
            // within half a buffer of the point's distance along the route. setPoint marks the
            // point updated only if the vertex differs.
            final double vertexDistance = Math.abs(GeometryUtils.reverseMeasureDistanceAlongLineToPointInMeters(routeLine, vertex, routeLength) - pointDistanceAlongRoute);
            if (vertexDistance <= GeoPackageRouteKeeper.CNP_BUFFER_METERS / 2.0) {
                //
                // The vertex's distance along the route is close enough to the point's distance along the route,
                // so move the point to that vertex.
                //
                routePoint.setPoint(vertex);
            }
        }
    }

    /**
     * Moves each groupable point other than Start and End onto its nearest vertex when it lies
     * within CORNER_CLEANUP_BUFFER metres (converted to degrees for EPSG:4326). Unlike
     * ensureAllPointsLieOnRoute, this runs whether or not the route is being captured.
     */
    public static void lockPointsToCloseCorners(final Route route) {
        final LineString routeLine = route.getRouteLine();

        if (routeLine.getPoints() == null || routeLine.getPoints().size() < 2) {
            //
            // route line has fewer than two points - nothing to check
            //
            return;
        }

        for (final RoutePoint routePoint : route.getRoutePoints()) {
            if ("start".equalsIgnoreCase(routePoint.getName())
                || "end".equalsIgnoreCase(routePoint.getName())
                || !routePoint.isGroupable()) {
                continue;
            }

            //
            // Find the closest vertex to the point
            //
            final GeometryUtils.PointWithAngle vertex = GeometryUtils.getClosestVertex(routeLine, routePoint.getPoint(), 0.250);
            if (vertex == null) {
                //
                // no nearby vertex - nothing to do
                //
                continue;
            }

            final double vertexDistance = GeometryUtils.distance(vertex, routePoint.getPoint());
            if (vertexDistance <= 1e-12) {
                //
                // The route point already lies atop the closest vertex - nothing to do
                //
                continue;
            }

            //
            // check buffer distance to avoid snapping a capture point onto a vertex when it should not get
            // snapped at all
            //
            double threshold = GeoPackageRouteKeeper.CORNER_CLEANUP_BUFFER;
            if (routeLine.getSrs().equals(SRS.EPSG4326)) {
                //
                // adjust the threshold to degrees from meters
                //
                threshold /= 111319.49079327355;
            }
            if (vertexDistance < threshold) {
                //
                // route point lies close enough to a corner in the polyline that it should be moved to that corner
                //
                routePoint.setPoint(vertex);
                routePoint.setUpdated(true);
            }
        }
    }

}

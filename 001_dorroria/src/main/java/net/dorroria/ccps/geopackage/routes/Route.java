/*
 * Mutable holder for a route: an optional name, the line geometry it follows, the ordered list of
 * points placed along it, and a flag telling whether the route is being captured. Most accessors
 * are package-private, so only code in this package can change the line or the points.
 */
package net.dorroria.ccps.geopackage.routes;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.LineString;

public class Route {

    private String routeName;

    private LineString routeLine;

    private List<RoutePoint> routePoints;

    private boolean isBeingCaptured = false;

    Route(final LineString routeLine) {
        // Starts with an empty LinkedList so addRoutePoint can append without a null check.
        this(routeLine, new LinkedList<>());
    }

    Route(final LineString routeLine, final List<RoutePoint> routePoints) {
        this.routeLine = routeLine;
        this.routePoints = routePoints;
    }

    void setRouteName(final String routeName) {
        this.routeName = routeName;
    }

    String getRouteName() {
        return routeName;
    }

    LineString getRouteLine() {
        return routeLine;
    }

    void setRouteLine(final LineString line) {
        this.routeLine = line;
    }

    void addRoutePoint(final RoutePoint routePoint) {
        this.routePoints.add(routePoint);
    }

    List<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    public boolean isBeingCaptured() {
        return isBeingCaptured;
    }

    public void setBeingCaptured(final boolean isBeingCaptured) {
        this.isBeingCaptured = isBeingCaptured;
    }

}

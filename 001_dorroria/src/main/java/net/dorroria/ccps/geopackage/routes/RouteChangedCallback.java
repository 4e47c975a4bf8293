/*
 * Single no-argument hook with no return value; it carries no route data.
 */
package net.dorroria.ccps.geopackage.routes;

public interface RouteChangedCallback {

    void routeChanged();

}

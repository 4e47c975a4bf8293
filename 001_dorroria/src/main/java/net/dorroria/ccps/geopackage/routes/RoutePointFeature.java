/*
 * Wraps a single route point with a style and title as a map overlay feature, building its
 * buffered geometry once at construction. Unlike the line feature, its id is the title, and it is
 * also declared to support deferred labels.
 */
package net.dorroria.ccps.geopackage.routes;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SupportsDeferredLabels;

public class RoutePointFeature implements DisplayableFeature, SupportsDeferredLabels {

    private BufferedGeometry routePointGeom;
    private Style style;
    private String title;

    public RoutePointFeature(final Point routePoint, final Style style, final String title) {
        this.routePointGeom = new BufferedGeometry(routePoint);
        this.style = style;
        this.title = title;
    }

    @Override
    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        return this.routePointGeom;
    }

    @Override
    @ScriptCallable
    public Style getStyle() {
        return this.style;
    }

    @Override
    public String getData(final String dataName) {
        // Keeps no attribute data; each lookup returns null.
        return null;
    }

    @Override
    public Style getFallbackStyle() {
        return style;
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    @Override
    public String getId() {
        // The title serves as the id, so two points with the same title, or both with a null
        // title, give matching ids.
        return title;
    }

    @Override
    @ScriptCallable
    public CharSequence getTitle() {
        return this.title;
    }

    @Override
    @ScriptCallable
    public CharSequence getDescription() {
        return null;
    }

    @Override
    @ScriptCallable
    public void displayFeature() {
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    @ScriptCallable
    public CharSequence getSummary() {
        // The summary is the title itself, with no description added.
        return getTitle();
    }

}

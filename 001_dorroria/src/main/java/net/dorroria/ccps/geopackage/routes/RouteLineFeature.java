/*
 * Wraps a route's line geometry, style and title as a map overlay feature. The constructor builds
 * the buffered geometry once, every accessor afterward returns the stored values, and the style
 * doubles as the fallback style.
 */
package net.dorroria.ccps.geopackage.routes;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class RouteLineFeature implements DisplayableFeature {

    private BufferedGeometry routeLineGeom;
    private Style style;
    private String title;

    public RouteLineFeature(final LineString routeLine, final Style style, final String title) {
        this.routeLineGeom = new BufferedGeometry(routeLine);
        this.style = style;
        this.title = title;
    }

    @Override
    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        return this.routeLineGeom;
    }

    @Override
    @ScriptCallable
    public Style getStyle() {
        return this.style;
    }

    @Override
    public String getData(final String dataName) {
        // No attribute data is kept, so every lookup returns null whatever the name.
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
        // Every instance returns the same fixed id, so ids cannot tell two route lines apart.
        return "RouteLineFeature";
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
        // The summary is just the title, so a null title gives a null summary.
        return getTitle();
    }

}

/*
 * A map feature that holds one geometry and one value, with a fixed title and description; it
 * supplies no style of its own, always reports itself displayable and cacheable, and does nothing
 * when asked to display.
 */
package net.dorroria.ccps.obj.panel.map.overlay.coverage;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class CoverageFeature implements DisplayableFeature {

    private String id;
    private String title;
    private String description;
    private Object value;
    private BufferedGeometry geometry;

    public CoverageFeature(String id, String title, String description, BufferedGeometry geometry, Object value) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.geometry = geometry;
        this.value = value;
    }

    /**
     * Exposed to scripts; returns the geometry given to the constructor, unchanged.
     */
    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        return geometry;
    }

    public Style getStyle() {
        return null; // No style here
    }

    public Style getFallbackStyle() {
        return null; // No style here
    }

    /**
     * The name is ignored: every key yields the value's toString, or null when no value was given,
     * so a value of 42 gives "42" for any name.
     */
    public String getData(String dataName) {
        return value == null ? null : value.toString();
    }

    public boolean isDisplayable() {
        return true;
    }

    public String getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public CharSequence getSummary() {
        return null; // We don't have a summary
    }

    public void displayFeature() {
        // Nothing to do
    }

    public boolean isCacheable() {
        return true; // We can be cached
    }

}

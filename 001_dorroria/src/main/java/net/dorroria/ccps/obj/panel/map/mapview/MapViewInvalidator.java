/*
 * Lets components request a map redraw through one method.
 */
package net.dorroria.ccps.obj.panel.map.mapview;

public interface MapViewInvalidator {
    void invalidateMap();
}

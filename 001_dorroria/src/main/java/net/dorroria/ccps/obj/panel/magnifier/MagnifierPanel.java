/*
 * Abstract panel base that stores, as given, a set of zoomable widget ids and an enabled flag for
 * subclasses to read.
 */
package net.dorroria.ccps.obj.panel.magnifier;

import java.util.Set;

import net.dorroria.ccps.obj.panel.Panel;

public abstract class MagnifierPanel extends Panel{
    protected Set<String> zoomableWidgetIds = null;
    protected boolean enabled = false;

    public void setZoomableWidgetIds(Set<String> zoomableWidgetIds) {
        this.zoomableWidgetIds = zoomableWidgetIds;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

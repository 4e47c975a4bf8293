/*
 * Marker for chart views, adding nothing beyond Renderable.
 */
package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.obj.Renderable;

public interface ChartView extends Renderable {

}

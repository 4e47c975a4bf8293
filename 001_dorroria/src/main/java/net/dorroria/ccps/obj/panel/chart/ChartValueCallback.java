/*
 * Supplies a line chart's x-axis maximum and sampled values.
 */
package net.dorroria.ccps.obj.panel.chart;

public interface ChartValueCallback {

    long getXAxisMax();

    long[] getValues(int numValues);

}

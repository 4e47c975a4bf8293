/*
 * Line chart panel drawing through a JavaFX chart view.
 */
package net.dorroria.ccps.obj.panel.chart;

public class JavaGuiLineChartPanel extends LineChartPanel {

    @Override
    public ChartView createChartView() {
        return new JavaGuiChartView(this);
    }

}

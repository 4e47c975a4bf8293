/*
 * Base for chart panels that lazily creates a ChartView, lets it render the panel, and expects the
 * view to call back into draw with a Canvas. getView and render both create the view on demand,
 * and destroy drops it so the next use creates a new one.
 */
package net.dorroria.ccps.obj.panel.chart;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;

public abstract class ChartPanel extends Panel {

    private ChartView chartView;

    /**
     * Invoked by the view whenever it paints; subclasses lay out and draw the whole chart onto the
     * given canvas.
     */
    public abstract void draw(Canvas canvas);

    public abstract ChartView createChartView();

    public ChartView getChartView() {
        if (chartView == null) {
            chartView = createChartView();
        }
        return chartView;
    }

    @Override
    public Object getView() {
        return getChartView().getView();
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The load action runs on every render, before the view is returned.
        handleOnLoadAction(renderState);
        return getChartView().render(styles, parentView, parent, renderState);
    }

    @Override
    public void destroy() {
        if (chartView != null) {
            chartView.destroy();
            chartView = null;
        }
    }

    @Override
    protected void reloadWidget() {
        getChartView().reload();
    }

}

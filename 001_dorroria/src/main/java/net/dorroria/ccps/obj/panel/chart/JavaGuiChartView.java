/*
 * JavaFX chart view that builds, on first getView or render, a StackPane holding a RenderCanvas
 * whose painting is delegated to the owning ChartPanel's draw. The canvas size is bound to the
 * pane so draw always receives the pane's current dimensions. destroy drops the pane and destroys
 * the canvas.
 */
package net.dorroria.ccps.obj.panel.chart;

import javafx.scene.layout.StackPane;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.RenderCanvas;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiChartView implements ChartView {

    private StackPane stackPane;
    private RenderCanvas canvas;
    private ChartPanel chartPanel;

    public JavaGuiChartView(ChartPanel chartPanel) {
        this.chartPanel = chartPanel;
    }

    @Override
    public Object getView() {
        // Built lazily so the JavaFX nodes exist only once something asks for the view; after
        // destroy nulls the pane, the next call builds a new pane and canvas.
        if (stackPane == null) {
            stackPane = new StackPane();
            canvas = new RenderCanvas() {

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    chartPanel.draw(canvas);
                }

                @Override
                protected boolean shouldDraw() {
                    // Returning true means no condition here holds back a repaint.
                    return true;
                }

            };
            stackPane.getChildren().add(canvas);
            // Binding both dimensions makes the canvas resize with the pane, so a chart laid out
            // for 500 by 300 redraws at the new size after a resize.
            canvas.widthProperty().bind(stackPane.widthProperty());
            canvas.heightProperty().bind(stackPane.heightProperty());
        }
        return stackPane;
    }

    @Override
    public void destroy() {
        stackPane = null;
        canvas.destroy();
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return getView();
    }

    @Override
    public void reload() {

    }

}

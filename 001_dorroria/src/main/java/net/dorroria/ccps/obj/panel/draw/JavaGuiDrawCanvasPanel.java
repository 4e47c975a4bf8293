/*
 * Supplies the JavaFX drawing view, creating it on the first request and reusing it after that.
 */
package net.dorroria.ccps.obj.panel.draw;

public class JavaGuiDrawCanvasPanel extends DrawCanvasPanel {

    @Override
    public Object getView() {
        if (drawCanvasView == null) {
            drawCanvasView = new JavaGuiDrawCanvasView(this);
        }
        return drawCanvasView.getView();
    }

}

/*
 * Canvas that stays the size of a given StackPane so that overlays can be drawn over the pane's
 * content. It follows the pane's width and height through two listeners, and cleanup detaches
 * them.
 */
package net.dorroria.ccps;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.canvas.Canvas;
import javafx.scene.layout.StackPane;

class LayoutCanvas extends Canvas {
    private StackPane rootStackPane;
    private ChangeListener<Number> widthListener;
    private ChangeListener<Number> heightListener;


    /**
     * Starts at the pane's current size; each listener then copies later size changes onto the
     * canvas.
     */
    public LayoutCanvas(StackPane rootStackPane) {
        super(rootStackPane.getWidth(), rootStackPane.getHeight());

        this.rootStackPane = rootStackPane;

        widthListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setWidth(newValue.doubleValue());
            }

        };
        rootStackPane.widthProperty().addListener(widthListener);

        heightListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setHeight(newValue.doubleValue());
            }

        };
        rootStackPane.heightProperty().addListener(heightListener);

    }

    /**
     * Call this once the canvas leaves the pane; otherwise the pane's properties keep resizing it
     * through the listeners.
     */
    public void cleanup() {
        rootStackPane.widthProperty().removeListener(widthListener);
        rootStackPane.heightProperty().removeListener(heightListener);
    }

    @Override
    public boolean isResizable() {
        return true;
    }

    /**
     * Returning -1 here and in prefHeight offers no preferred size to the pane's layout, leaving
     * the listeners to set the size.
     */
    @Override
    public double prefWidth(double height) {
        return -1;
    }

    @Override
    public double prefHeight(double width) {
        return -1;
    }
}

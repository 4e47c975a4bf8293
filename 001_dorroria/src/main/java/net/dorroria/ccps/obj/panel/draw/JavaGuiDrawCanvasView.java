/*
 * Builds the JavaFX node for the drawing canvas: a StackPane holding a RenderCanvas that fills it.
 * Input events that reach the pane are converted to MotionEvents and passed through onTouchEvent,
 * and the event is consumed when that returns true. Drawing runs when the RenderCanvas calls
 * shouldDraw and then dispatchDraw, which defer to the base view's needsDraw and draw. _invalidate
 * triggers the animation loop, and postInvalidate runs invalidate through Platform.runLater.
 */
package net.dorroria.ccps.obj.panel.draw;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.StackPane;

import net.dorroria.ccps.gestures.JavaGuiMotionEvent;
import net.dorroria.ccps.gestures.JavaGuiTouchEvent;
import net.dorroria.ccps.gestures.MotionEvent;
import net.dorroria.ccps.graphics.Canvas;
import net.dorroria.ccps.graphics.RenderCanvas;
import net.dorroria.ccps.obj.AnimationLoop;

public class JavaGuiDrawCanvasView extends DrawCanvasView {

    private StackPane stackPane;
    private RenderCanvas canvas;
    private long touchDownTime = 0;

    public JavaGuiDrawCanvasView(DrawCanvasPanel panel) {
        super(panel);
    }

    @Override
    public Object getView() {
        // The node is built once; later calls return the same pane.
        if (stackPane == null) {
            stackPane = new StackPane();
            stackPane.addEventHandler(InputEvent.ANY, new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    MotionEvent motionEvent = JavaGuiMotionEvent.fromEvent(event);
                    // Events that do not convert to a MotionEvent are left for other handlers.
                    if (motionEvent != null) {
                        if (JavaGuiDrawCanvasView.this.onTouchEvent(motionEvent)) {
                            event.consume();
                        }
                    }
                }
            });

            canvas = new RenderCanvas() {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    JavaGuiDrawCanvasView.this.draw(canvas);
                }

                @Override
                protected boolean shouldDraw() {
                    return JavaGuiDrawCanvasView.this.needsDraw();
                }
            };
            stackPane.getChildren().add(canvas);
            canvas.widthProperty().bind((ObservableValue) stackPane.widthProperty());
            canvas.heightProperty().bind((ObservableValue) stackPane.heightProperty());
        }
        return stackPane;
    }

    @Override
    public void destroy() {
        stackPane = null;
        // Expects getView to have run already, since canvas is only created there.
        canvas.destroy();
    }

    @Override
    public void _invalidate() {
        AnimationLoop.triggerDraw();
    }

    @Override
    public void postInvalidate() {
        // Runs invalidate on the JavaFX application thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Used to prevent touch and move from firing at the same time: actions 2 and 4 arriving
     * within 100 ms of a touch down (action 0) are swallowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch events are filtered; other motion events go straight to the base view.
        // Example: after a touch down at 1000 ms, an action 2 at 1050 ms is swallowed, while one
        // at 1100 ms reaches the base view because 100 is not below 100.
        if (event instanceof JavaGuiTouchEvent) {
            if (event.getAction() == 0) {
                touchDownTime = System.currentTimeMillis();
            } else if (event.getAction() == 2 || event.getAction() == 4) {
                if (System.currentTimeMillis() - touchDownTime < 100) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}

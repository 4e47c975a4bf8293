/*
 * Adapts a JavaFX ZoomEvent to MotionEvent with action ACTION_ZOOM and float coordinates; the
 * pointer count is fixed at 2 rather than read from the event.
 */
package net.dorroria.ccps.gestures;

import javafx.scene.input.ZoomEvent;

public class JavaGuiZoomEvent extends JavaGuiGestureEvent<ZoomEvent> {

    public JavaGuiZoomEvent(ZoomEvent event) {
        super(event);
    }

    @Override
    public int getAction() {
        return MotionEvent.ACTION_ZOOM;
    }

    @Override
    public int getPointerCount() {
        return 2;
    }

    @Override
    public float getX() {
        return (float) getEvent().getX();
    }

    @Override
    public float getY() {
        return (float) getEvent().getY();
    }
}

/*
 * Turns JavaFX scroll and zoom gestures, arriving wrapped as MotionEvent objects, into
 * scale-listener callbacks. onTouchEvent checks each event's wrapper type, copies position and
 * scale figures into the detector's fields through setEventValues, then calls the matching
 * listener method. That listener reads the figures back through the getters on this same detector.
 * Mouse events only update a flag that suppresses wheel handling while mouse input is synthesized.
 */
package net.dorroria.ccps.gestures;

import javafx.event.EventType;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

public class JavaGuiScaleGestureDetector implements ScaleGestureDetector {

    private float currentSpan;
    private float wheelScrollDelta;
    private float focusX;
    private float focusY;
    private boolean inProgress;
    private ScaleGestureListener listener;

    /**
     * True when the most recent mouse event was synthesized; wheel scrolls are then ignored until
     * a non-synthesized mouse event arrives.
     */
    private boolean mouseIsSynthesized = false;

    public JavaGuiScaleGestureDetector(ScaleGestureListener listener) {
        this.listener = listener;
    }

    //returns true if the event has been handled
    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Mouse events are not consumed: after updating the flag this branch falls through to
        // return false.
        if (e instanceof JavaGuiMouseEvent) {
            JavaGuiMouseEvent jgme = (JavaGuiMouseEvent) e;
            mouseIsSynthesized = jgme.getEvent().isSynthesized();
        } else if (e instanceof JavaGuiScrollEvent && !mouseIsSynthesized) {
            JavaGuiScrollEvent jgse = (JavaGuiScrollEvent) e;
            ScrollEvent scrollEvent = jgse.getEvent();
            EventType<? extends ScrollEvent> type = scrollEvent.getEventType();
            // Direct (touch) scrolls and scroll start or finish events are consumed without a
            // callback. The span is set to -1 so that a wheel event is never read as a zoom.
            if (!scrollEvent.isDirect() && type.equals(ScrollEvent.SCROLL)) {
                setEventValues((float) scrollEvent.getX(), (float) scrollEvent.getY(), -1, (float) scrollEvent.getDeltaY(), false);
                listener.onWheelScroll(this);
            }
            return true;
        } else if (e instanceof JavaGuiZoomEvent) {
            JavaGuiZoomEvent jgze = (JavaGuiZoomEvent) e;
            ZoomEvent zoomEvent = jgze.getEvent();
            EventType<ZoomEvent> type = zoomEvent.getEventType();

            boolean inProgress = false;
            if (type.equals(ZoomEvent.ZOOM_STARTED)) {
                this.inProgress = true;
                listener.onScaleBegin(this);
            } else if (type.equals(ZoomEvent.ZOOM)) {
                inProgress = true;
                // The span is JavaFX's total zoom factor since the gesture began, for example 1.5
                // after spreading to 150 percent, and the wheel delta is set to -1.
                setEventValues((float) zoomEvent.getX(), (float) zoomEvent.getY(),
                        (float) zoomEvent.getTotalZoomFactor(), -1, inProgress);
                listener.onScale(this);
            } else if (type.equals(ZoomEvent.ZOOM_FINISHED)) {
                this.inProgress = false;
                listener.onScaleEnd(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the 5 scale detector field values.
     */
    private void setEventValues(float focusX, float focusY, float currentSpan, float wheelScrollDelta, boolean
            inProgress) {
        this.focusX = focusX;
        this.focusY = focusY;
        this.currentSpan = currentSpan;
        this.wheelScrollDelta = wheelScrollDelta;
        this.inProgress = inProgress;
    }

    @Override
    public float getCurrentSpan() {
        return currentSpan;
    }

    /**
     * Set when a non-direct scroll wheel event has been handled.
     *
     * @return the scroll wheel delta.
     */
    @Override
    public float getWheelScrollDelta() {
        return wheelScrollDelta;
    }

    @Override
    public float getFocusX() {
        return focusX;
    }

    @Override
    public float getFocusY() {
        return focusY;
    }

    @Override
    public boolean isInProgress() {
        return inProgress;
    }
}

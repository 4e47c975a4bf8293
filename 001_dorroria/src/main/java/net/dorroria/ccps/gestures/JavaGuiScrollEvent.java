/*
 * Adapts a JavaFX ScrollEvent to MotionEvent: the action is always ACTION_SCROLL, the pointer
 * count is the event's touch count, and coordinates are narrowed to float.
 */
package net.dorroria.ccps.gestures;

import javafx.scene.input.ScrollEvent;

public class JavaGuiScrollEvent extends JavaGuiMotionEvent<ScrollEvent> {

    public JavaGuiScrollEvent(ScrollEvent event) {
        super(event);
    }

    @Override
    public int getAction() {
        return MotionEvent.ACTION_SCROLL;
    }

    @Override
    public int getPointerCount() {
        return getEvent().getTouchCount();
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

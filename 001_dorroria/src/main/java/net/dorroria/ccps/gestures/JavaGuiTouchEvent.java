/*
 * Adapts a JavaFX TouchEvent to MotionEvent by mapping its event type to an action code and
 * reporting the touch point that triggered it. It also carries a handled flag that callers can
 * set.
 */
package net.dorroria.ccps.gestures;

import javafx.event.EventType;
import javafx.scene.input.TouchEvent;

public class JavaGuiTouchEvent extends JavaGuiMotionEvent<TouchEvent> implements IsHandled {
    /**
     * Starts false and changes only through setHandled.
     */
    private boolean handled;

    public JavaGuiTouchEvent(TouchEvent event) {
        super(event);
    }

    @Override
    public int getAction() {
        EventType<?> type = getEvent().getEventType();
        if (type.equals(TouchEvent.TOUCH_PRESSED)) {
            return MotionEvent.ACTION_DOWN;
        }
        if (type.equals(TouchEvent.TOUCH_MOVED)) {
            return MotionEvent.ACTION_MOVE;
        }
        if (type.equals(TouchEvent.TOUCH_RELEASED)) {
            return MotionEvent.ACTION_UP;
        }
        // Any other touch type, such as a stationary point, yields -1, which matches none of the
        // MotionEvent action constants.
        return -1;
    }

    @Override
    public int getPointerCount() {
        return getEvent().getTouchCount();
    }

    @Override
    public float getX() {
        return (float) getEvent().getTouchPoint().getX();
    }

    @Override
    public float getY() {
        return (float) getEvent().getTouchPoint().getY();
    }

    @Override
    public boolean isHandled() {
        return handled;
    }

    @Override
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

}

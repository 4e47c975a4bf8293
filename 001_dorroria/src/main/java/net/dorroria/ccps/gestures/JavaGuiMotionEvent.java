/*
 * Wraps a JavaFX input event as a MotionEvent and stamps it with the wall-clock time of wrapping,
 * which the gesture code uses as the event time. A static factory picks the wrapper by event type.
 * A right-click helper runs a widget's OnRightClick script and records where the click happened.
 */
package net.dorroria.ccps.gestures;

import javafx.event.Event;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.input.ZoomEvent;

import net.dorroria.ccps.obj.action.OnRightClick;
import net.dorroria.ccps.obj.widget.Widget;
import net.dorroria.ccps.script.ScriptRunner;

public abstract class JavaGuiMotionEvent<T extends InputEvent> implements MotionEvent {

    private T event;
    private long eventTime;

    JavaGuiMotionEvent(T t) {
        event = t;
        // System time at wrapping rather than the JavaFX event's own timestamp, so the gesture
        // code can compare it with System.currentTimeMillis.
        eventTime = System.currentTimeMillis();
    }

    public T getEvent() {
        return event;
    }

    public long getEventTime() {
        return eventTime;
    }

    /**
     * Returns null for anything other than mouse, scroll, zoom and touch events, including gesture
     * events other than zoom.
     */
    public static MotionEvent fromEvent(Event e) {
        if(e instanceof MouseEvent) {
            return new JavaGuiMouseEvent((MouseEvent)e);
        }
        else if(e instanceof ScrollEvent) {
            return new JavaGuiScrollEvent((ScrollEvent)e);
        }
        else if(e instanceof GestureEvent) {
            if(e instanceof ZoomEvent) {
                return new JavaGuiZoomEvent((ZoomEvent) e);
            }
        }
        else if(e instanceof TouchEvent) {
            return new JavaGuiTouchEvent((TouchEvent)e);
        }
        return null;
    }

    public static boolean checkForRightClick(Event e, final Widget widget) {
        if(e instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)e;
            // Only a non-synthesized secondary-button click counts; its local and screen
            // coordinates are stored in the static fields even when the widget has no OnRightClick
            // action.
            if(mouseEvent.getEventType().equals(MouseEvent.MOUSE_CLICKED) &&
                    mouseEvent.getButton() == MouseButton.SECONDARY &&
                    !mouseEvent.isSynthesized()) {
                rightClickX = mouseEvent.getX();
                rightClickY = mouseEvent.getY();
                rightClickScreenX = mouseEvent.getScreenX();
                rightClickScreenY = mouseEvent.getScreenY();
                OnRightClick action = widget.findAction(OnRightClick.class);
                if(action != null) {
                    Object ret = ScriptRunner.runScript(action.getScript(), widget, action.isAsynchronous());
                    // A Boolean script result is returned as is; any other result, including null,
                    // counts as handled.
                    if(ret != null && ret instanceof Boolean) {
                        return (Boolean)ret;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getEvent().toString();
    }

    public static double rightClickX;
    public static double rightClickY;
    public static double rightClickScreenX;
    public static double rightClickScreenY;

}

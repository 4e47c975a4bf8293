/*
 * Adapts a JavaFX mouse event to MotionEvent and adds a handled flag that the gesture detector's
 * delayed queues set and read.
 */
package net.dorroria.ccps.gestures;

import javafx.event.EventType;
import javafx.scene.input.MouseEvent;

public class JavaGuiMouseEvent extends JavaGuiMotionEvent<MouseEvent> implements IsHandled {

    private boolean handled;

    public JavaGuiMouseEvent(MouseEvent mouseEvent) {
        super(mouseEvent);
    }

    /**
     * Maps event types to codes: pressed 0, released 1, moved or dragged 2, entered 6, exited 7,
     * and -1 for anything else.
     */
    public int getAction() {
        EventType<?> type = getEvent().getEventType();
        if(type.equals(MouseEvent.MOUSE_PRESSED)) {
            return 0;
        }
        else if(type.equals(MouseEvent.MOUSE_MOVED) || type.equals(MouseEvent.MOUSE_DRAGGED)) {
            return 2;
        }
        else if(type.equals(MouseEvent.MOUSE_RELEASED)) {
            return 1;
        }
        else if(type.equals(MouseEvent.MOUSE_ENTERED) || type.equals(MouseEvent.MOUSE_ENTERED_TARGET)) {
            return 6;
        }
        else if(type.equals(MouseEvent.MOUSE_EXITED) || type.equals(MouseEvent.MOUSE_EXITED_TARGET)) {
            return 7;
        }
        return -1;
    }

    @Override
    public boolean isHandled() {
        return handled;
    }

    @Override
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    @Override
    public int getPointerCount() {
        // Reports the click count, so a double click looks like two pointers; the gesture detector
        // therefore exempts mouse events from its multi-pointer checks.
        return getEvent().getClickCount();
    }

    @Override
    public float getX() {
        // Local coordinates are narrowed from double to float.
        return (float)getEvent().getX();
    }

    @Override
    public float getY() {
        return (float)getEvent().getY();
    }

}

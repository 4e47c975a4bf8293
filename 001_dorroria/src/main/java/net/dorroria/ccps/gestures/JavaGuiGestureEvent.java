/*
 * Abstract base for wrapped JavaFX input events that adds nothing to JavaGuiMotionEvent.
 */
package net.dorroria.ccps.gestures;

import javafx.scene.input.InputEvent;

public abstract class JavaGuiGestureEvent<T extends InputEvent> extends JavaGuiMotionEvent<T> {

    JavaGuiGestureEvent(T t) {
        super(t);
    }

}

/*
 * Defines the action codes and accessors shared by the JavaFX event wrappers, so gesture detectors
 * can read any input event the same way.
 */
package net.dorroria.ccps.gestures;

/**
 * This is based on Android's MotionEvent class.
 */
public interface MotionEvent {
    int ACTION_DOWN = 0;
    int ACTION_UP = 1;
    int ACTION_MOVE = 2;
    int ACTION_CANCEL = 3;
    int ACTION_SCROLL = 4;
    int ACTION_ZOOM = 5;
    int ACTION_ENTERED = 6;
    int ACTION_EXITED = 7;

    int getAction();

    long getEventTime();

    int getPointerCount();

    float getX();

    float getY();
}

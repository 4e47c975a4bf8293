package net.dorroria.ccps.gestures;

/**
 * This is based on Android's GestureDetector.SimpleOnGestureListener class.
 *
 * Every callback does nothing and reports the event as not handled, so listeners only override
 * the ones they need.
 */
public class GestureListener {

    /**
     * Sees every event first; true consumes it before any gesture detection.
     */
    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}

/*
 * Takes motion events one at a time and reports whether each was consumed.
 */
package net.dorroria.ccps.gestures;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent e);

}

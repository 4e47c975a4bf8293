package net.dorroria.ccps.gestures;

/**
 * This is based on Android's ScaleGestureDetector class.
 */
public interface ScaleGestureDetector extends GestureDetector {
    /**
     * In the JavaFX detector, span is -1 after a wheel scroll and wheel delta is -1 after a zoom.
     */
    float getCurrentSpan();

    float getWheelScrollDelta();

    float getFocusX();

    float getFocusY();

    /**
     * @return true if the scale is in progress; false otherwise.
     */
    boolean isInProgress();
}

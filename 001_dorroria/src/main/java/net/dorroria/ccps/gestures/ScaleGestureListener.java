package net.dorroria.ccps.gestures;

/**
 * This is based on Android's ScaleGestureListener class.
 *
 * This class has default no-op methods so that listeners only override the ones they need.
 */
public abstract class ScaleGestureListener {
    public void onScale(ScaleGestureDetector detector) {
    }

    public void onScaleBegin(ScaleGestureDetector detector) {
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Called for indirect wheel scrolls, which get no begin or end calls around them.
     */
    public void onWheelScroll(ScaleGestureDetector detector) {
    }
}

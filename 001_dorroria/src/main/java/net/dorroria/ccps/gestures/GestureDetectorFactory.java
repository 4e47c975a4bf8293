/*
 * Static entry point for building gesture and scale detectors; both static methods forward to the
 * implementation stored in IMPL.
 */
package net.dorroria.ccps.gestures;

public abstract class GestureDetectorFactory {

    /**
     * Null until a concrete factory is assigned, so both static creators throw
     * NullPointerException if called before that.
     */
    public static GestureDetectorFactory IMPL = null;

    public static GestureDetector createGestureDetector(GestureListener l) {
        return IMPL._createGestureDetector(l);
    }

    protected abstract GestureDetector _createGestureDetector(GestureListener l);

    public static ScaleGestureDetector createScaleGestureDetector(ScaleGestureListener l) {
        return IMPL._createScaleGestureDetector(l);
    }

    protected abstract ScaleGestureDetector _createScaleGestureDetector(ScaleGestureListener l);

}

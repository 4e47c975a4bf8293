/*
 * Supplies the JavaFX-backed detectors to GestureDetectorFactory; each call builds a new detector
 * bound to the given listener.
 */
package net.dorroria.ccps.gestures;

public class JavaGuiGestureDetectorFactory extends GestureDetectorFactory {

    @Override
    protected GestureDetector _createGestureDetector(GestureListener l) {
        return new JavaGuiGestureDetector(l);
    }

    @Override
    protected ScaleGestureDetector _createScaleGestureDetector(ScaleGestureListener l) {
        return new JavaGuiScaleGestureDetector(l);
    }

}

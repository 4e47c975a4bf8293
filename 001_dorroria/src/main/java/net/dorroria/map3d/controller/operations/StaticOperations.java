/*
 * Registry of ten shared camera operations for zoom, pan, tilt and twist, each created once when
 * the class loads and returned unchanged by its getter. The constructor arguments only carry a
 * direction: a boolean for zoom, and +1, −1 or 0 per axis for the others. The operation classes
 * then scale that direction by frame rate.
 */
package net.dorroria.map3d.controller.operations;

import net.dorroria.map3d.controller.Operation;

public class StaticOperations {
    private static final Operation zoomInOperation = new StaticZoomOperation(true);
    private static final Operation zoomOutOperation = new StaticZoomOperation(false);
    /**
     * Pan left and right differ only in the sign of the x factor, and pan up and down only in the
     * y factor. The sign reaches the camera controller as given.
     */
    private static final Operation panLeftOperation = new StaticPanOperation(1, 0);
    private static final Operation panRightOperation = new StaticPanOperation(-1, 0);
    private static final Operation panUpOperation = new StaticPanOperation(0, 1);
    private static final Operation panDownOperation = new StaticPanOperation(0, -1);
    private static final Operation tiltUpOperation = new StaticTiltOperation(1);
    private static final Operation tiltDownOperation = new StaticTiltOperation(-1);
    private static final Operation twistLeftOperation = new StaticTwistOperation(1);
    private static final Operation twistRightOperation = new StaticTwistOperation(-1);

    public static Operation getZoomInOperation() {
        return zoomInOperation;
    }

    public static Operation getZoomOutOperation() {
        return zoomOutOperation;
    }

    public static Operation getPanLeftOperation() {
        return panLeftOperation;
    }

    public static Operation getPanRightOperation() {
        return panRightOperation;
    }

    public static Operation getPanUpOperation() {
        return panUpOperation;
    }

    public static Operation getPanDownOperation() {
        return panDownOperation;
    }

    public static Operation getTiltUpOperation() {
        return tiltUpOperation;
    }

    public static Operation getTiltDownOperation() {
        return tiltDownOperation;
    }

    public static Operation getTwistLeftOperation() {
        return twistLeftOperation;
    }

    public static Operation getTwistRightOperation() {
        return twistRightOperation;
    }
}

/*
 * Declares camera operations for input handling: pan, zoom, twist and tilt each take a screen
 * position and the scene to change, alongside mode switches.
 */
package net.dorroria.map3d.input.cameras;

import net.dorroria.map3d.renderer.scene.SceneState;

public interface CameraController {
    /**
     * Receives both the current and the previous pointer coordinates, so an implementation can
     * work from the movement between them.
     */
    void pan(double x, double y, double oldX, double oldY, SceneState scene);
    void zoom(double x, double y, double zoom, SceneState scene);
    void twist(double x, double y, double twist, SceneState scene);
    void tilt(double x, double y, double tilt, SceneState scene);
    void gestureStarted();

    void setFirstPersonMode(boolean mode);
    void setCCTVCameraMode(boolean mode, boolean noAnimation);
}

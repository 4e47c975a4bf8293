/*
 * Applies one zoom step to the scene camera around a screen point, either at once or as a short
 * camera animation. The zoom math itself is handed to the camera controller from the shared
 * Context. This class only picks the anchor point. For the animated case it also captures the
 * camera pose before and after the zoom, so the animation can move between the two poses.
 */
package net.dorroria.map3d.controller.operations;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.controller.animation.camera.CameraAnimation;
import net.dorroria.map3d.controller.animation.camera.CameraPosition;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;
import net.dorroria.map3d.renderer.scene.Viewport;

public class ZoomOperation implements Operation {

    /**
     * A negative value means no anchor was given; execute replaces it with the viewport center and
     * keeps that value for later calls.
     */
    private int screenX;
    private int screenY;
    private double amount;
    private boolean animated;

    public ZoomOperation(double amount) {
        this(amount, false);
    }

    public ZoomOperation(int screenX, int screenY, double amount) {
        this(screenX, screenY, amount, false);
    }

    public ZoomOperation(double amount, boolean animated) {
        this(-1, -1, amount, animated);
    }

    public ZoomOperation(int screenX, int screenY, double amount, boolean animated) {
        this.screenX = screenX;
        this.screenY = screenY;
        this.amount = amount;
        this.animated = animated;
    }

    @Override
    public void execute(SceneState sceneState) {
        // Example: a viewport with left 0, top 0, width 800 and height 600 gives the anchor (400,
        // 300) by integer division.
        if (screenX < 0) {
            // Zoom around screen center
            Viewport viewport = sceneState.getViewport();
            screenX = viewport.getLeft() + viewport.getWidth() / 2;
            screenY = viewport.getTop() + viewport.getHeight() / 2;
        }
        Context.getInstance().getInputController().getCameraController().gestureStarted();
        if (!animated) {
            Context.getInstance().getInputController().getCameraController().zoom(screenX, screenY, amount, sceneState);
            sceneState.updateCamera();
        } else {
            Camera camera = sceneState.getCamera();
            // The current pose is saved in pooled vectors because zoom moves the camera in place;
            // it is restored below so the animation starts from where the camera was.
            Vector3d eye = Vector3d.getPooledInstance().set(camera.getEye());
            Vector3d target = Vector3d.getPooledInstance().set(camera.getTarget());
            Vector3d up = Vector3d.getPooledInstance().set(camera.getUp());
            
            Context.getInstance().getInputController().getCameraController().zoom(screenX, screenY, amount, sceneState);
            // New, non-pooled vectors hold the destination because the animation keeps them after
            // this method returns, while the pooled copies are disposed.
            Vector3d destEye = new Vector3d(camera.getEye());
            Vector3d destTarget = new Vector3d(camera.getTarget());
            Vector3d destUp = new Vector3d(camera.getUp());
            
            camera.getEye().set(eye);
            camera.getTarget().set(target);
            camera.getUp().set(up);

            eye.dispose();
            target.dispose();
            up.dispose();
            
            CameraAnimation animation = new CameraAnimation(new CameraPosition(camera), new CameraPosition(destEye, destTarget, destUp), 250);
            Context.getInstance().getMapController().executeCameraAnimation(animation);
        }
    }

    @Override
    public boolean modifiesViewport() {
        return true;
    }

}

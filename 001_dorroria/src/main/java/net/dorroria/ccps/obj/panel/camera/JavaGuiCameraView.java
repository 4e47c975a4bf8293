/*
 * JavaFX camera view that owns one JavaGuiCameraPreview from construction until destroy and
 * returns it as both its view and its render result. Photos are captured synchronously on the
 * preview and passed straight to the callback. After destroy the preview is null, so takePhoto
 * becomes a no-op.
 */
package net.dorroria.ccps.obj.panel.camera;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.media.camera.JavaGuiCameraPreview;
import net.dorroria.ccps.media.v2.CapturePhotoCallback;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiCameraView implements CameraView {

    private JavaGuiCameraPreview cameraPreview;

    protected JavaGuiCameraView() {
        cameraPreview = new JavaGuiCameraPreview();
    }

    @Override
    public Object getView() {
        return cameraPreview;
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        return cameraPreview;
    }

    /**
     * Nothing to refresh; the preview is not rebuilt on reload.
     */
    @Override
    public void reload() {

    }

    @Override
    public void destroy() {
        cameraPreview.destroyActiveCamera();
        cameraPreview = null;
    }

    @Override
    public void takePhoto(CapturePhotoCallback callback) {
        if (cameraPreview != null) {
            // The callback runs on the calling thread with the preview's capture; onShutter is
            // never called from here.
            callback.photoCaptured(cameraPreview.capturePhoto());
        }
    }

}

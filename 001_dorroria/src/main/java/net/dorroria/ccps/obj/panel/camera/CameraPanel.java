/*
 * Script-facing camera panel that lazily builds a platform-specific CameraView, hands rendering,
 * reload and teardown to it, and routes a script-requested photo back to a script function. The
 * view is created on first use by getCameraView, so render or getView must run before takePhoto
 * can do anything. Width, height and size percent are only stored and read back here.
 */
package net.dorroria.ccps.obj.panel.camera;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.v2.CapturePhotoCallback;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.obj.style.StylesWrapper;
import net.dorroria.ccps.script.function.Functions;

public abstract class CameraPanel extends Panel {

    /**
     * Script-set dimensions and size percent; null until a script sets them, and nothing in this
     * class reads them except the getters.
     */
    private Integer width;
    private Integer height;
    private Integer sizePercent;
    private CameraView cameraView;

    /**
     * Lazy factory access: the first call creates the view through the subclass hook, and later
     * calls return that same instance until destroy clears it.
     */
    protected CameraView getCameraView() {
        if (cameraView == null) {
            cameraView = createCameraView();
        }
        return cameraView;
    }

    @Override
    public Object getView() {
        if (getCameraView() != null) {
            return getCameraView().getView();
        } else {
            return null;
        }
    }

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The load action runs before the view renders, on every render call.
        handleOnLoadAction(renderState);
        return getCameraView().render(styles, parentView, parent, renderState);
    }

    @Override
    public void destroy() {
        // Clearing the field after destroying lets a later render build a fresh view through
        // createCameraView.
        if (cameraView != null) {
            cameraView.destroy();
            cameraView = null;
        }
    }

    @Override
    protected void reloadWidget() {
        getCameraView().reload();
    }

    protected abstract CameraView createCameraView();

    @ScriptCallable
    public void setCameraSizePercent(Integer sizePercent) {
        this.sizePercent = sizePercent;
    }

    @ScriptCallable
    public void setWidth(Integer width) {
        this.width = width;
    }

    @ScriptCallable
    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getSizePercent() {
        return sizePercent;
    }

    @ScriptCallable
    public void takePhoto(String callbackFunctionId) {
        // Reads the field directly rather than calling getCameraView, so a photo request before
        // any render or after destroy does nothing instead of starting a camera.
        if (cameraView != null) {
            cameraView.takePhoto(new CapturePhotoCallback() {

                @Override
                public void photoCaptured(CapturedMedia photoItem) {
                    // The captured media goes to the script function named by the id given to
                    // takePhoto.
                    Functions.callFunction(callbackFunctionId, photoItem);
                }

                @Override
                public void onShutter() {

                }

            });
        }
    }

}

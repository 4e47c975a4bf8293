/*
 * JavaFX camera panel that wraps the preview returned by its view in a padded Group and starts a
 * webcam stream the first time it renders. Later renders return the same Group without restarting
 * the stream. On destroy it tears down the base view, then stops the camera on its own reference
 * to the preview.
 */
package net.dorroria.ccps.obj.panel.camera;

import javafx.scene.Group;

import net.dorroria.ccps.RenderState;
import net.dorroria.ccps.media.camera.JavaGuiCameraPreview;
import net.dorroria.ccps.media.recorder.JavaGuiFrameGrabber;
import net.dorroria.ccps.obj.Renderable;
import net.dorroria.ccps.obj.style.StylesWrapper;

public class JavaGuiCameraPanel extends CameraPanel {

    private JavaGuiCameraPreview cameraPreview;
    private Group relativeGroup;

    @Override
    public Object render(StylesWrapper styles, Object parentView, Renderable parent, RenderState renderState) {
        // The cast holds because createCameraView returns a JavaGuiCameraView, whose render
        // returns its JavaGuiCameraPreview.
        cameraPreview = (JavaGuiCameraPreview) super.render(styles, parentView, parent, renderState);
        // Only the first render after construction or destroy builds the Group and starts
        // streaming; destroy resets relativeGroup to null so the next render sets it up again.
        if (relativeGroup == null) {
            relativeGroup = new Group();
            //Adds padding around the camera preview
            relativeGroup.setStyle("-fx-padding: 10 20 10 20;");
            cameraPreview.setStyle("-fx-padding: 10 20 10 20;");
            relativeGroup.getChildren().add(cameraPreview);
            // The grabber is built with the arguments 0 and false before the preview is shown at
            // 80 by 80.
            cameraPreview.startWebCamStream(new JavaGuiFrameGrabber(0, false));
            cameraPreview.show(80.0, 80.0);
        }
        return relativeGroup;
    }

    @Override
    protected CameraView createCameraView() {
        return new JavaGuiCameraView();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (cameraPreview != null) {
            cameraPreview.destroyActiveCamera();
        }
        // Dropping the Group makes the next render rebuild it and start a new stream.
        relativeGroup = null;
    }

}

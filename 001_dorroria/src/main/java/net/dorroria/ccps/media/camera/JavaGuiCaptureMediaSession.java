/*
 * Opens an application-modal "Capture Media" window, owned by the root window, that holds a camera
 * pane for the requested capture types, and passes the captured items to the base session. When
 * the pane reports it is finished, the pane is destroyed first; only a non-empty list is added and
 * followed by captureComplete, so a null or empty result just closes the camera.
 */
package net.dorroria.ccps.media.camera;

import java.util.List;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.v2.CaptureMediaSession;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.script.Display;

/**
 * JavaFX implementation of CaptureMediaSession
 */
public class JavaGuiCaptureMediaSession extends CaptureMediaSession {

	protected static final Logger LOG = LoggerFactory.getLogger();

	private Stage cameraStage;
	private JavaGuiCameraPane camera;

	@Override
	protected void _startCapture() {

		cameraStage = new Stage();
		cameraStage.initModality(Modality.APPLICATION_MODAL);
		cameraStage.setTitle("Capture Media");
		cameraStage.initOwner(CCPSJavaGui.getRootWindow());
		camera = new JavaGuiCameraPane(cameraStage, createCallback(), captureTypes);

		// Open dialogs are destroyed before the camera window is shown.
		Display.destroyDialogs();

		cameraStage.setScene(new Scene(camera));
		// The window is a fixed 600 wide by 700 high.
		cameraStage.setHeight(700);
		cameraStage.setWidth(600);
		camera.show();
	}

	private JavaGuiCameraPane.MediaCaptureCallback createCallback() {
		return new JavaGuiCameraPane.MediaCaptureCallback() {
			@Override
			public void finished(List<CapturedMedia> mediaItems) {
				// camera is assigned in _startCapture before the pane can call back, so it is set
				// here.
				camera.destroy();
				if (mediaItems != null && !mediaItems.isEmpty()) {
					addCapturedMedia(mediaItems);
					captureComplete();
				}
			}
		};
	}

}

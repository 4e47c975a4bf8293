/*
 * Shows a live camera preview in a pane and takes still photos from the same frame grabber.
 * startWebCamStream starts a daemon thread running a JavaFX Task that loops, turning each grabbed
 * frame into an FX image and handing it to the FX application thread through imageProperty, which
 * the ImageView is bound to. The flags stopCamera and stopCapturing end that loop or skip
 * grabbing, and destroyActiveCamera sets both and cleans up the grabber. capturePhoto reads the
 * grabber's latest frame, writes it and a thumbnail as JPEG temp files, and wraps them in a
 * CapturedMedia tagged with the best known location.
 */
package net.dorroria.ccps.media.camera;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.recorder.JavaGuiFrameGrabber;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.util.StreamUtils;

public class JavaGuiCameraPreview extends BorderPane {
	protected static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Once true, stopCamera makes the capture loop exit at its next check; stopCapturing only
	 * skips grabbing while the loop keeps running.
	 */
	private boolean stopCamera = false;
	private boolean stopCapturing = false;
	/**
	 * The capture loop sets this through Platform.runLater, so it is written on the FX thread; the
	 * ImageView's image is bound to it in startWebCamStream.
	 */
	private ObjectProperty<Image> imageProperty = new SimpleObjectProperty<>();
	private ImageView imgWebCamCapturedImage = new ImageView();
	private Task<Void> webCamTask;
	private JavaGuiFrameGrabber webCam;

	public JavaGuiCameraPreview() {
		setCenter(imgWebCamCapturedImage);
	}

	/**
	 * Both flags are set so the running loop exits, then the grabber is cleaned up; the webCam
	 * field still refers to it afterwards.
	 */
	public void destroyActiveCamera() {
		stopCamera = true;
		stopCapturing = true;
		if (webCam != null) {
			webCam.cleanupGrabber();
		}
	}

	/**
	 * Captures one photo from the current device and saves it, along with a
	 * scaled thumbnail, to temporary files.
	 */
	public CapturedMedia capturePhoto() {
		// Returns null when no stream has been started, the grabber has no frame yet, the frame
		// has zero width or height, or either JPEG write throws.
		if (webCam != null) {
			BufferedImage webCamImage = webCam.getLatestImage();

			if (webCamImage != null && webCamImage.getWidth() > 0 && webCamImage.getHeight() > 0) {
				File mediaFile = webCam.createTempMediaFile("jpg");
				OutputStream out = null;

				Bitmap bitmap = new JavaGuiBitmap(webCamImage);
				try {
					out = new BufferedOutputStream(new FileOutputStream(mediaFile));
					// JPEG quality 80 is used for both the full image and the thumbnail.
					bitmap.compress(Bitmap.Format.JPEG, 80, out);
				} catch (Exception e) {
					LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
					return null;
				} finally {
					// Closing in finally releases the file even when compress throws and the
					// method returns null.
					StreamUtils.closeOutputStream(out);
				}
				// saves thumbnail
				Bitmap thumb = net.dorroria.ccps.obj.image.Image.scaleBitmapMaintainAspectRatio(bitmap, 384, 384);
				// The thumbnail, scaled from the full frame with 384 by 384 bounds, goes to a
				// second temp file from the same grabber.
				File thumbFile = webCam.createTempMediaFile("jpg");
				try {
					// out is reused; the first stream was already closed by the previous finally.
					out = new BufferedOutputStream(new FileOutputStream(thumbFile));
					thumb.compress(Bitmap.Format.JPEG, 80, out);
				} catch (Exception e) {
					LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
					return null;
				} finally {
					StreamUtils.closeOutputStream(out);
				}
				bitmap.recycle();
				thumb.recycle();
				// save media meta data
				CapturedMedia media = new CapturedMedia(mediaFile, thumbFile, "image/jpeg", bitmap.getWidth(),
						bitmap.getHeight());
				// The location is taken at capture time from the Locator singleton.
				media.setLocation(Locator.getInstance().getBestKnownLocation());
				return media;
			}
		}
		return null;
	}

	public void show() {
		// Null sizes make setImageViewSize fall back to the pane's current width and height.
		show(null, null);
	}

	public void show(final Double specWidth, final Double specHeight) {

		// resize on the FX application thread
		Platform.runLater(new Runnable() {
			public void run() {
				// Resizing is deferred to the FX thread, so show can be called from any thread;
				// fallback sizes are read when the runnable runs, not when show is called.
				setImageViewSize(specWidth, specHeight);
			}
		});
	}

	/**
	 * Begins streaming frames from the given grabber into the preview.
	 * 
	 * @param webCam
	 */
	public void startWebCamStream(final JavaGuiFrameGrabber webCam) {
		// Clearing stopCamera lets a stopped preview stream again.
		stopCamera = false;
		this.webCam = webCam;
		// Any earlier task still running is cancelled before being replaced.
		if (webCamTask != null && !webCamTask.isCancelled()) {
			webCamTask.cancel(true);
		}
		webCamTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// ref holds the last converted WritableImage; passing it back to toFXImage lets
				// the conversion reuse it when it is large enough, and the queued runnables show
				// whatever frame ref holds when they run.
				AtomicReference<WritableImage> ref = new AtomicReference<WritableImage>();
				BufferedImage img = null;
				while (!stopCamera) {
					try {
						if (!stopCapturing && (img = webCam.getImage()) != null) {
							ref.set(SwingFXUtils.toFXImage(img, ref.get()));
							// flush releases the AWT image's cached resources once its pixels have
							// been copied.
							img.flush();
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									if (ref.get() != null) {
										imageProperty.set(ref.get());
									}
								}
							});
						}
					} catch (Exception e) {
						// Exceptions are logged and the loop continues, so one failed frame does
						// not end the preview.
						LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
					}

				}
				return null;
			}

		};

		Thread th = new Thread(webCamTask);
		th.setName("WebCam Image Capture Thread");
		// A daemon thread does not keep the JVM alive after the window closes.
		th.setDaemon(true);
		th.start();
		imgWebCamCapturedImage.imageProperty().bind(imageProperty);
	}

	/**
	 * Sizes the preview image view; a null dimension falls back to the pane's
	 * current size.
	 */
	protected void setImageViewSize(Double specWidth, Double specHeight) {
		// A null dimension uses the pane's size, e.g. show(400.0, null) fits the view 400 wide and
		// as tall as the pane.
		double width = (specWidth != null ? specWidth : getWidth());
		double height = specHeight != null ? specHeight : getHeight();
		imgWebCamCapturedImage.setFitHeight(height);
		imgWebCamCapturedImage.setFitWidth(width);
		imgWebCamCapturedImage.prefHeight(height);
		imgWebCamCapturedImage.prefWidth(width);
		// With the ratio not preserved, the frame stretches to exactly the fit width and height.
		imgWebCamCapturedImage.setPreserveRatio(false);
	}

	/**
	 * @param img
	 */
	public void setImage(WritableImage img) {
		imageProperty.set(img);
	}

	public ImageView getImageView() {
		return imgWebCamCapturedImage;
	}

	/**
	 * true sets both flags, so the loop stops entirely rather than pausing; once the loop has
	 * exited, passing false does not restart it without a new startWebCamStream call.
	 */
	public void setStopCapturing(boolean stopCapturing) {
		this.stopCapturing = stopCapturing;
		this.stopCamera = stopCapturing;
	}

}

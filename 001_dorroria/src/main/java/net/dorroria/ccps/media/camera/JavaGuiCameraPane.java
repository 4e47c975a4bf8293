/*
 * Builds a JavaFX camera screen for capturing photos, audio clips and videos from a webcam, or for
 * adding items picked through a separate gallery session, and collects them as CapturedMedia in
 * one list that is handed to a callback when the user taps done. The constructor prefers a webcam
 * whose name contains "REAR" and opens it on a background thread. It then lays out a top bar
 * (switch camera, cancel, done), the live preview in the center and bottom controls limited to the
 * requested capture types, plus two overlay groups for the latest-item thumbnail and the recording
 * timer. Each record button toggles: the first press starts a background task and the timer, and
 * the second press stops it, writes a thumbnail, appends the media and refreshes the preview and
 * done button. Cancelling or closing the window runs cleanup, which finishes an in-progress audio
 * grab, hides the timer and releases the active camera.
 */
package net.dorroria.ccps.media.camera;

import com.github.sarxos.webcam.Webcam;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.graphics.JavaGuiBitmap;
import net.dorroria.ccps.hardware.location.Locator;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.recorder.JavaGuiAudioGrabber;
import net.dorroria.ccps.media.recorder.JavaGuiFrameGrabber;
import net.dorroria.ccps.media.recorder.JavaGuiVideoRecorder;
import net.dorroria.ccps.media.v2.CaptureMediaSession;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.widget.ImageButton;
import net.dorroria.ccps.obj.widget.JavaGuiMasker;
import net.dorroria.ccps.script.MediaCaptureSession;
import net.dorroria.ccps.util.StreamUtils;

/**
 * All content sits in one BorderPane root. The preview and timer overlays are added as plain
 * children of that root rather than to a border region, so their position comes only from their
 * setLayoutX/Y calls.
 */
public class JavaGuiCameraPane extends StackPane {
	protected static final Logger LOG = LoggerFactory.getLogger();
	private Stage cameraStage;
	/**
	 * previewRegion is created later in createPreviewPanel. timerRegion must exist before any
	 * RecordIndicator is built, because the indicator's constructor adds its grid to it.
	 */
	private Group previewRegion,timerRegion = new Group();
	private FlowPane bottomCameraControlPane;
	private BorderPane topPane,root;
	private JavaGuiCameraPreview webCamPane;
	private ImageButton doneButton;
	private ImageView imgWebCamCapturedPreviewImage;
	/**
	 * audioLabel and videoLabel are handed to getCameraControl as shared captions, so the record
	 * handlers can switch them between "Stop Recording" and the idle text. previewLabel shows the
	 * item count.
	 */
	private Label audioLabel = new Label(),videoLabel = new Label(),previewLabel;
	/**
	 * Created lazily by showTimer and set back to null by cleanup, so the next recording builds a
	 * fresh indicator.
	 */
	private RecordIndicator indicator;
	
	/**
	 * cancelImage replaces a record button's icon while that recording runs. recordImage is the
	 * small 30-pixel dot in the timer overlay; the other icons load at 80 through getImage.
	 */
	private Image cancelImage = getImage( "camera_cancel_gray.png" ), recordImage = Image.getImage( "record.png", true, 30);
	
	private String backgroundColor = "-fx-background-color: #505557;";
	/**
	 * Position in Webcam.getWebcams(). It is chosen in the constructor, cycled by the switch
	 * button and passed to initializeWebCam.
	 */
	private int webcamIndex = 0;
	/**
	 * Toggle state for the two record buttons; cleanup reads both to decide whether an audio grab
	 * is still running.
	 */
	private boolean recordingVideo = false, recordingAudio = false;
	/**
	 * Read once in the constructor. It decides whether video is recorded with a separate audio
	 * grabber or by the frame grabber alone, and whether the audio button is enabled.
	 */
	private boolean audioRecordingAvailable = true;
	/**
	 * Frame taken when live recording starts; processLiveVideo turns it into the video's
	 * thumbnail.
	 */
	private BufferedImage videoThubnail;
	
	/**
	 * Built on the first initializeWebCam call and reinitialized in place on later calls. Photo,
	 * audio and video paths all use it to create temp files, so they expect it to be non-null.
	 */
	private JavaGuiFrameGrabber webCam = null;
	/**
	 * Replaced by each audio or video recording and read again when that recording stops.
	 */
	private JavaGuiAudioGrabber audioGrabber = null;
	private JavaGuiVideoRecorder videoRecorder = null;

	/**
	 * Captured items in capture order. The last element is the one shown in the preview thumbnail.
	 * The same list instance goes to the gallery pane and to the completion callback.
	 */
	private LinkedList<CapturedMedia> mediaItems = new LinkedList<CapturedMedia>();
	private MediaCaptureCallback cameraViewCallback;
	
	private ImageButton switchCameraButton;
	private HBox completionContainer;
	private JavaGuiMasker masker = new JavaGuiMasker();
	/**
	 * Decides which of the four bottom controls are added to the screen.
	 */
	private Set<CaptureMediaSession.CaptureType> captureTypes;
	
	
	public JavaGuiCameraPane(Stage cameraStage,MediaCaptureCallback cameraViewCallback,Set<CaptureMediaSession.CaptureType> captureTypes){
		webCamPane = new JavaGuiCameraPreview();
		webCamPane.setStyle(backgroundColor);
		this.captureTypes = captureTypes;
		
		
		// Finds the first webcam whose upper-cased name contains "REAR". For example, with [Front,
		// Rear Cam] webcamIndex becomes 1. With no match it stays 0, and with no webcams at all no
		// grabber is created.
		if(Webcam.getWebcams().size() > 0){
			int backIndex = 0;
			for(Webcam webcam:Webcam.getWebcams()){
				if(webcam.getName().toUpperCase().contains("REAR")){
					webcamIndex = backIndex;
					break;
				}
				backIndex++;
			}
			
			initializeWebCam(webcamIndex);
		}
		
		// Queried once, so a device attached later is not picked up by this pane.
		audioRecordingAvailable = JavaGuiAudioGrabber.hasAudioRecordingDevice();
		
		LOG.verbose(JavaGuiCameraPane.class, "Audio Recording Line Supported : " + (audioRecordingAvailable ? "true" : "false"));
		
		
		this.cameraViewCallback = cameraViewCallback;
		
		this.cameraStage = cameraStage;
		// Runs on a user close request such as the title-bar button. The stage is already closing,
		// so only cleanup is needed here.
		this.cameraStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent arg0) {
				cleanup();
			}
		});
		
		root = new BorderPane();
		
		topPane = new BorderPane();
		topPane.setPadding(new Insets(0, 10, 0, 10));
		topPane.setPrefHeight(40);
		topPane.setStyle(backgroundColor);
		root.setTop(topPane);
		
		root.setCenter(webCamPane);
		
		// Must follow the topPane setup because it fills topPane's left and right slots.
		createTopPanel();
		
		bottomCameraControlPane = new FlowPane();
		bottomCameraControlPane.setPadding(new Insets(10, 10, 10, 10));
		bottomCameraControlPane.setStyle(backgroundColor);
		bottomCameraControlPane.setOrientation(Orientation.HORIZONTAL);
		bottomCameraControlPane.setAlignment(Pos.CENTER);
		bottomCameraControlPane.setHgap(20);
		bottomCameraControlPane.setVgap(10);
		bottomCameraControlPane.setPrefHeight(40);
		
		// Must follow the bottomCameraControlPane setup because it adds the controls to that pane.
		createCameraControls();
		
		root.setBottom(bottomCameraControlPane);
		
		// createPreviewPanel assigns previewRegion, so it has to run before previewRegion is added
		// to root.
		createPreviewPanel();
		
		root.getChildren().add(previewRegion);
		root.getChildren().add(timerRegion);
		
		getChildren().add(root);
	}
	
	/**
	 * Shows the stage first, then starts the preview display.
	 */
	public void show(){
		cameraStage.show();
		webCamPane.show();
	}
	
	/**
	 * Builds the thumbnail-and-count overlay. The starting Y of 500 is replaced once
	 * updatePreviewPanel positions it relative to the bottom controls.
	 */
	private void createPreviewPanel(){
		previewRegion = new Group();
		VBox previewContainer = new VBox();
		previewContainer.setAlignment(Pos.CENTER);
		
		
		imgWebCamCapturedPreviewImage = new ImageView();
		imgWebCamCapturedPreviewImage.setFitHeight(80);
		imgWebCamCapturedPreviewImage.setFitWidth(80);
		imgWebCamCapturedPreviewImage.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event arg0) {
				// Clicks do nothing until at least one item exists.
				if(mediaItems.size() > 0){
					final Stage galleryStage = new Stage();
					galleryStage.initModality(Modality.APPLICATION_MODAL);
					galleryStage.setMinWidth(100);
					galleryStage.setTitle("Captured Media");
					galleryStage.initOwner(cameraStage.getScene().getWindow());
					galleryStage.setWidth(500);
					galleryStage.setHeight(800);
					
					// The gallery gets the same list and the stage width. Both dismissal and
					// window close call updatePreviewPanel, so the thumbnail and count follow the
					// list's contents after the gallery closes.
					JavaGuiMediaPane galleryPane = new JavaGuiMediaPane(mediaItems,galleryStage.getWidth());
					galleryPane.setOnDismissListener(new JavaGuiMediaPane.OnDismissListener() {
						@Override
						public void onDismiss() {
							galleryStage.close();
							updatePreviewPanel();
						}
					});
					
					Scene galleryView = new Scene(galleryPane);
					galleryStage.setScene(galleryView);
					galleryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
						@Override
						public void handle(WindowEvent arg0) {
							updatePreviewPanel();
						}
					});
					galleryStage.show();	
				}
			}
		});
		
		previewLabel = new Label();
		previewLabel.setTextFill(Color.WHITE);
		
		previewContainer.getChildren().add(imgWebCamCapturedPreviewImage);
		previewContainer.getChildren().add(previewLabel);
		
		previewRegion.setLayoutX(10);
		previewRegion.setLayoutY(500);
		previewRegion.getChildren().add(previewContainer);
		
	}
	
	/**
	 * Refreshes the overlay from the last item by decoding its thumbnail file. An empty list hides
	 * the overlay. If the last item has no thumbnail file, the overlay, including its count, is
	 * left unchanged.
	 */
	private void updatePreviewPanel(){
		if(mediaItems.isEmpty()){
			updatePreviewPanel((WritableImage)null);
		}else {
			CapturedMedia topMedia = mediaItems.get(mediaItems.size() - 1);
			if(topMedia.getMediaThumb() != null){
				BufferedImage image = ((JavaGuiBitmap) GraphicsFactory.decodeFile(topMedia.getMediaThumb().getAbsolutePath())).getBufferedImage();
				WritableImage img = SwingFXUtils.toFXImage(image, null);
				updatePreviewPanel(img);	
			}
			
		}
	}
	
	private void createTopPanel(){
		switchCameraButton = new ImageButton(getImage( "camera_switch.png"));
		// Visible only when more than one webcam exists at build time.
		switchCameraButton.setVisible(Webcam.getWebcams().size() > 1);
		switchCameraButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				int numWebcams = Webcam.getWebcams().size();
				// Cycles through the devices. With 3 webcams and index 2, 3 == 2 + 1 so the index
				// wraps to 0; otherwise it advances by one.
				if(numWebcams == webcamIndex + 1){
					webcamIndex = 0;
				}else {
					webcamIndex++;
				}
				
				initializeWebCam(webcamIndex);
			}
		});
		
		topPane.setLeft(switchCameraButton);
		BorderPane.setAlignment(switchCameraButton, Pos.CENTER);
		
		ImageButton cancelButton = new ImageButton(getImage( "camera_cancel_red.png"));
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				// Closes without calling the callback, so items captured so far are not delivered.
				destroy();
			}
		});
		
		doneButton = new ImageButton(getImage("camera_done_green.png"));
		doneButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				completeCapture();
			}
		});
		// The button is created but not placed; updateDoneButton adds it to completionContainer
		// once media exist.
		doneButton.setVisible(true);
		
		completionContainer = new HBox();
		completionContainer.setSpacing(10);
		completionContainer.getChildren().add(cancelButton);
		completionContainer.setAlignment(Pos.CENTER);
		topPane.setRight(completionContainer);
		BorderPane.setAlignment(completionContainer, Pos.CENTER);
	}
	
	/**
	 * Cleanup runs first because Stage.close() does not fire the close-request handler set in the
	 * constructor.
	 */
	protected void destroy(){
		cleanup();
		cameraStage.close();
	}
	
	/**
	 * The audio grabber is finished and dropped only while a recording is in progress. The
	 * indicator is hidden and nulled so the next showTimer builds a new one.
	 */
	protected void cleanup(){
		if(audioGrabber != null){
			if(recordingAudio || recordingVideo){
				audioGrabber.finish();
				audioGrabber = null;
			}
		}
		
		if(indicator != null){
			indicator.hideTimer();
			indicator = null;
		}
		
		webCamPane.destroyActiveCamera();
	}
	
	/**
	 * Passes the live list to the callback; this pane does not close its stage here.
	 */
	protected void completeCapture(){
		cameraViewCallback.finished(mediaItems);
	}
	
	/**
	 * Every icon loaded through here is sized 80.
	 */
	private Image getImage(String resource){
		return Image.getImage(resource, true, 80);
	}
	
	/**
	 * Opening a camera can block, so it runs on a daemon thread that will not keep the JVM alive.
	 * The preview is told to stop capturing while the grabber is created or re-pointed at the new
	 * index, then restarted with it. Button changes go through Platform.runLater because call()
	 * runs off the FX thread. The null checks cover the switch button not being created yet.
	 */
	protected void initializeWebCam(final int webCamIndex){
		Task<Void> webCamTask = new Task<Void>()
		{
		    @Override protected Void call()
			throws Exception
		    {
		    	webCamPane.setStopCapturing(true);
		    	
		    	if(webCam != null){
		    		Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if(switchCameraButton != null){
								switchCameraButton.setDisable(true);
							}
						}
					});
		    		webCam.initGrabber(webCamIndex);
		    	}else {
		    		webCam = new JavaGuiFrameGrabber(webCamIndex, true);
		    	}
		    	webCamPane.setStopCapturing(false);
		    	webCamPane.startWebCamStream(webCam);
		    	
		    	Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if(switchCameraButton != null){
							switchCameraButton.setDisable(false);
						}
					}
				});
		    	
		    	return null;
		    }
		};
		
		Thread webCamThread = new Thread(webCamTask);
		webCamThread.setName("Initializing Webcam Thread");
		webCamThread.setDaemon(true);
		webCamThread.start();
	}
	
	/**
	 * All four buttons are always built, since their handlers disable one another, but only those
	 * matching captureTypes are placed on screen.
	 */
	private void createCameraControls(){
		Image photoGalleryImage = getImage( "camera_gallery.png");
		final Image recordAudioImage = getImage( "camera_record_audio.png");
		Image takePhotoImage = getImage( "camera_take_photo.png");
		final Image recordVideoImage = getImage( "camera_record_video.png");
		
		final ImageButton photoGallery = new ImageButton(photoGalleryImage);
		final ImageButton recordAudio = new ImageButton(recordAudioImage);
		final ImageButton takePhoto = new ImageButton(takePhotoImage);
		final ImageButton recordVideo = new ImageButton(recordVideoImage);
		
		photoGallery.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				// Opens a separate multi-select capture session. Its results are appended to this
				// pane's list, and the preview shows the thumbnail of the last picked item, read
				// with ImageIO.
				MediaCaptureSession session = MediaCaptureSession.createSession();
				session.setMultiSelect(true);
				session.startCapture(new MediaCaptureCallback() {
					@Override
					public void finished(List<CapturedMedia> mediaItems) {
						JavaGuiCameraPane.this.mediaItems.addAll(mediaItems);
						try {
							updatePreviewPanel(SwingFXUtils.toFXImage(ImageIO.read(mediaItems.get(mediaItems.size() - 1).getMediaThumb()), null));
							updateDoneButton();
						} catch (IOException e) {
							LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
						}
					}
				});
			}
		});
		
		recordAudio.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				// The first press starts recording, and the other capture buttons are disabled so
				// only one capture runs at a time. The second press stops recording and saves the
				// clip.
				if(!recordingAudio){
					recordingAudio = true;
					photoGallery.setDisable(true);
					takePhoto.setDisable(true);
					recordVideo.setDisable(true);
					recordAudio.updateImage(cancelImage,false);
					audioLabel.setText("Stop Recording");
					captureAudio();
				}else {
					recordingAudio = false;
					
					// The timer is hidden and the grabber finished before its output file is
					// wrapped as media.
					indicator.hideTimer();
					audioGrabber.finish();
					
					// Create an audio recording thumbnail
					Bitmap b = GraphicsFactory.loadBitmapFromResource("audio.png", true);
					BufferedImage thumb = ((JavaGuiBitmap) b).getBufferedImage();
					File thumbFile = webCam.createTempMediaFile("png");
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(thumbFile);
						b.compress(Bitmap.Format.PNG, 100, out);
					} catch (IOException e) {
						LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
					}finally{
						if(out != null){
							try {
								out.close();
							} catch (IOException e) {
								LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
							}
						}
					}
					
					CapturedMedia media =  new CapturedMedia(audioGrabber.getOutput(), thumbFile,"audio/wav");
					// A location is attached only when a Locator instance exists; otherwise it is
					// null.
					media.setLocation((Locator.getInstance() == null) ? null : Locator.getInstance().getBestKnownLocation());
					mediaItems.add(media);
					recordAudio.updateImage(recordAudioImage,false);
					photoGallery.setDisable(false);
					takePhoto.setDisable(false);
					recordVideo.setDisable(false);
					audioLabel.setText("Record Audio");
					
					// The preview uses the in-memory image converted before b.recycle() runs
					// below.
					updatePreviewPanel(SwingFXUtils.toFXImage(thumb, null));
					updateDoneButton();
					b.recycle();
				}
			}
		});
		
		// Evaluated once at build time from the device check.
		recordAudio.setDisable(!isAudioRecordingAvailable());
		
		takePhoto.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				OnActionCancel();
			}
			
			// Runs synchronously on the FX thread. It blanks the preview with a black frame of the
			// preview's fit size as visible feedback, captures the photo and then re-enables the
			// button.
			private void OnActionCancel(){
				takePhoto.setDisable(true);
				
				BufferedImage img = new BufferedImage(Double.valueOf(webCamPane.getImageView().getFitWidth()).intValue(),
													  Double.valueOf(webCamPane.getImageView().getFitHeight()).intValue(),
													  BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = img.createGraphics();
				graphics.setBackground(java.awt.Color.BLACK);
				graphics.clearRect(0, 0, img.getWidth(), img.getHeight());
						
				webCamPane.setImage(SwingFXUtils.toFXImage(img, null));
				
				capturePhoto();
				
				takePhoto.setDisable(false);
				updateDoneButton();
			}
		});
		
		recordVideo.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent arg0) {
				// Starting also disables the switch button so the camera cannot change
				// mid-recording. Stopping masks the screen with "Processing Video..." and leaves
				// the controls to updateCameraControls, which runs when the processing task
				// succeeds or fails.
				if(!recordingVideo){
					recordingVideo = true;
					recordVideo.updateImage(cancelImage,false);
					photoGallery.setDisable(true);
					takePhoto.setDisable(true);
					recordAudio.setDisable(true);
					switchCameraButton.setDisable(true);
					videoLabel.setText("Stop Recording");
					captureVideo();
				}else {
					recordingVideo = false;
					
					indicator.hideTimer();
					if(webCam != null){
						masker.maskScreen("Processing Video...",JavaGuiCameraPane.this);
						
						processVideo(masker,photoGallery,takePhoto,recordAudio,recordVideo,recordVideoImage);
					}
				}
			}
		});
		
		// The order of these checks fixes the left-to-right order: Gallery, Record Audio, Take
		// Photo, Record Video.
		if(captureTypes.contains(CaptureMediaSession.CaptureType.GALLERY)){
			VBox photoGalleryContainer = getCameraControl(photoGallery,"Gallery",null);
			bottomCameraControlPane.getChildren().add(photoGalleryContainer);	
		}
		
		if(captureTypes.contains(CaptureMediaSession.CaptureType.AUDIO)){
			VBox recordAudioContainer = getCameraControl(recordAudio,"Record Audio", audioLabel);
			bottomCameraControlPane.getChildren().add(recordAudioContainer);	
		}
		
		if(captureTypes.contains(CaptureMediaSession.CaptureType.PHOTO)){
			VBox takePhotoContainer = getCameraControl(takePhoto, "Take Photo", null);
			bottomCameraControlPane.getChildren().add(takePhotoContainer);
		}
		
		if(captureTypes.contains(CaptureMediaSession.CaptureType.VIDEO)){
			VBox recordVideoContainer = getCameraControl(recordVideo, "Record Video", videoLabel);
			bottomCameraControlPane.getChildren().add(recordVideoContainer);	
		}
	}
	
	private boolean isAudioRecordingAvailable(){
		return audioRecordingAvailable;
	}

	/**
	 * Grabs the current frame as the thumbnail and starts a live recording to a temp mp4.
	 * processLiveVideo reads videoThubnail and videoRecorder from here, so it must run after this
	 * task has assigned them.
	 */
	protected void captureVideoLive(){
		Task<Void> videoTask = new Task<Void>()
		{
		    @Override protected Void call()
			throws Exception
		    {
		    	videoThubnail = webCam.getImage();
		    	File videoFile = webCam.createTempMediaFile("mp4");
		    	videoRecorder = new JavaGuiVideoRecorder(videoFile.getAbsolutePath(), webCam, new JavaGuiAudioGrabber(null, null, null));
		    	videoRecorder.recordLive();
		    	
		    	return null;
		    }
		};
		
		Thread webCamThread = new Thread(videoTask);
		webCamThread.setName("Live Video Recording Thread");
		webCamThread.setDaemon(true);
		webCamThread.start();
		
		showTimer();
	}
	
	/**
	 * With an audio device, the audio grabber records into the wav file and drives the webcam
	 * recording into the mp4. Without one, the frame grabber records the mp4 alone. The timer
	 * starts at once on the calling thread, without waiting for the task to begin.
	 */
	protected void captureVideo(){
		
		Task<Void> videoTask = new Task<Void>()
		{
		    @Override protected Void call()
			throws Exception
		    {
		    	File audioFile = webCam.createTempMediaFile("wav");
		    	File videoFile = webCam.createTempMediaFile("mp4");
		    	if(isAudioRecordingAvailable()){
		    		audioGrabber = new JavaGuiAudioGrabber(audioFile.getAbsolutePath(), null, null);
		    		audioGrabber.record(webCam,videoFile);
		    	}else {
		    		if(webCam != null){
		    			webCam.record(true, videoFile);
		    		}
		    	}
		    	return null;
		    }
		};
		
		Thread webCamThread = new Thread(videoTask);
		webCamThread.setName("Video Capturing Thread");
		webCamThread.setDaemon(true);
		webCamThread.start();
		
		showTimer();
	}
	
	/**
	 * audioGrabber is assigned on the background thread, and the stop branch of the audio button
	 * reads the object set here.
	 */
	protected void captureAudio(){
		
		Task<Void> audioTask = new Task<Void>()
		{
		    @Override protected Void call()
			throws Exception
		    {
		    	File audioFile = webCam.createTempMediaFile("wav");
		    	audioGrabber = new JavaGuiAudioGrabber(audioFile.getAbsolutePath(), null, null);
		    	audioGrabber.record();
		    	return null;
		    }
		};
		
		Thread webCamThread = new Thread(audioTask);
		webCamThread.setName("Audio Capturing Thread");
		webCamThread.setDaemon(true);
		webCamThread.start();
		
		showTimer();
	}
	
	/**
	 * Reuses one indicator across recordings until cleanup clears it; each call restarts the clock
	 * from zero.
	 */
	protected void showTimer(){
		if(indicator == null){
			indicator = new RecordIndicator();
		}
		indicator.showTimer();
	}
	
	/**
	 * Writes the frame saved by captureVideoLive as a JPEG (quality 80) scaled to fit within
	 * 384x384 with its aspect ratio kept. It then adds the media, stops the live recording, and
	 * restores the controls on the FX thread.
	 */
	protected void processLiveVideo(final ImageButton photoGallery,final ImageButton takePhoto,final ImageButton recordAudio,final ImageButton recordVideo,final Image recordVideoImage){
		
		Task<Void> videoTask = new Task<Void>()
		{
		    @Override protected Void call()
			throws Exception
		    {
		    	File videoThumbnail = webCam.createTempMediaFile("jpg");
				OutputStream out = null;
				final BufferedImage thumbnail = videoThubnail;
				Bitmap bitmap = new JavaGuiBitmap(thumbnail);
				Bitmap thumb = Image.scaleBitmapMaintainAspectRatio(bitmap,384,384);
				try {
					out = new BufferedOutputStream(new FileOutputStream(videoThumbnail));
					thumb.compress(Bitmap.Format.JPEG, 80, out);
				} catch (Exception e) {
					LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
				}finally{
					StreamUtils.closeOutputStream(out);
				}
				
				bitmap.recycle();
				thumb.recycle();
				
		    	CapturedMedia media =  new CapturedMedia(new File(videoRecorder.getOutput()), videoThumbnail,"video/mp4");
		    	media.setLocation((Locator.getInstance() == null) ? null : Locator.getInstance().getBestKnownLocation());
		    	mediaItems.add(media);
		    	
		    	videoRecorder.stopLiveRecording();
		    	
		    	Platform.runLater(new Runnable() {
					@Override
					public void run() {
						recordVideo.updateImage(recordVideoImage,false);
						photoGallery.setDisable(false);
						takePhoto.setDisable(false);
						recordAudio.setDisable(!isAudioRecordingAvailable());
						videoLabel.setText("Record Video");
			    		updatePreviewPanel(SwingFXUtils.toFXImage(thumbnail, null));
			    		updateDoneButton();
					}
		    	});
		    	
				return null;
		    }
		};
		
		Thread webCamThread = new Thread(videoTask);
		webCamThread.setName("Processing Live Video Thread");
		webCamThread.setDaemon(true);
		webCamThread.start();
	}
	
	/**
	 * On a background thread, this takes the grabber's video thumbnail, and only a non-empty
	 * thumbnail produces a preview image and a 384-bounded JPEG. With an audio device the media
	 * points at the new videoFile, which goes to stopRecording together with tmpVideoFile and the
	 * audio grabber. Otherwise it points at the grabber's own video output. The media is added to
	 * the list only after stopRecording returns.
	 */
	protected void processVideo(final JavaGuiMasker masker,final ImageButton photoGallery,final ImageButton takePhoto,final ImageButton recordAudio,final ImageButton recordVideo,final Image recordVideoImage){
		
		final Task<WritableImage> videoTask = new Task<WritableImage>()
		{
		    @Override protected WritableImage call()
			throws Exception
		    {
		    	WritableImage previewImage = null;
		    	try {
		    		File videoFile = webCam.createTempMediaFile("mp4");
		    		File tmpVideoFile = webCam.createTempMediaFile("mp4");
					File videoThumbnail = webCam.createTempMediaFile("jpg");
					OutputStream out = null;
					BufferedImage thumbnail = webCam.getVideoThumbnail();
					if(thumbnail != null && thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0){
						previewImage = SwingFXUtils.toFXImage(thumbnail, null);
						Bitmap bitmap = new JavaGuiBitmap(thumbnail);
						Bitmap thumb = Image.scaleBitmapMaintainAspectRatio(bitmap,384,384);
						try {
							out = new BufferedOutputStream(new FileOutputStream(videoThumbnail));
							thumb.compress(Bitmap.Format.JPEG, 80, out);
						} catch (Exception e) {
							LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
						}finally{
							StreamUtils.closeOutputStream(out);
						}
						
						bitmap.recycle();
						thumb.recycle();
					}
					
			    	CapturedMedia media =  new CapturedMedia(isAudioRecordingAvailable() ? videoFile : webCam.getVideoOutput(), videoThumbnail,"video/mp4");
			    	media.setLocation((Locator.getInstance() == null) ? null : Locator.getInstance().getBestKnownLocation());
			    	webCam.stopRecording(videoFile,tmpVideoFile,isAudioRecordingAvailable() ? audioGrabber : null,false,masker);
			    	mediaItems.add(media);
			    	
			    	return previewImage;
				} catch (Exception e) {
					LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
					// Rethrowing marks the task failed, so the onFailed handler below still
					// restores the controls.
					throw e;
				}
		    }
		};
		
		// Both handlers run on the FX thread; the failure path passes no preview image.
		videoTask.setOnFailed(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent arg0) {
				updateCameraControls(recordVideo,photoGallery,takePhoto,recordAudio,null,recordVideoImage,masker);
			}
		});
		
		videoTask.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent arg0) {
				updateCameraControls(recordVideo,photoGallery,takePhoto,recordAudio,(WritableImage)videoTask.getValue(),recordVideoImage,masker);	
			}
		});
		
		Thread webCamThread = new Thread(videoTask);
		webCamThread.setName("WebCam Video Processing Thread");
		webCamThread.setDaemon(true);
		webCamThread.start();
		
	}
	
	/**
	 * Removes the processing mask and restores every capture control. The thumbnail is replaced
	 * only by a non-empty image, while the done button is refreshed in every case.
	 */
	private void updateCameraControls(ImageButton recordVideo,ImageButton photoGallery,ImageButton takePhoto,ImageButton recordAudio,WritableImage previewImage,Image recordVideoImage,JavaGuiMasker masker){
		LOG.verbose(JavaGuiCameraPane.class, "Removing Video Processing Mask");
		masker._unmaskScreen();
		LOG.verbose(JavaGuiCameraPane.class, "Removed Video Processing Mask");
		recordVideo.updateImage(recordVideoImage,false);
		photoGallery.setDisable(false);
		takePhoto.setDisable(false);
		switchCameraButton.setDisable(false);
		recordAudio.setDisable(!isAudioRecordingAvailable());
		videoLabel.setText("Record Video");
		if(previewImage != null && previewImage.getWidth () > 0 && previewImage.getHeight() > 0){
			LOG.verbose(JavaGuiCameraPane.class, "Updating Preview Image");
			
			updatePreviewPanel(previewImage);
			LOG.verbose(JavaGuiCameraPane.class, "Updated Preview Image");
		}
		updateDoneButton();
		LOG.verbose(JavaGuiCameraPane.class, "Finished Updating Camera Controls");
	}
	
	/**
	 * The count reads "1 Item" or "3 Items". The thumbnail is a square sized to the bottom bar
	 * height minus 20 and placed just above the bar. For example, a bar 100 high at y 700 gives
	 * 80x80 and a layout Y of 700 - 80 - 20 = 600. An empty list hides the overlay.
	 */
	private void updatePreviewPanel(WritableImage img){
		if(mediaItems.isEmpty()){
			previewRegion.setVisible(false);
		}else {
			previewRegion.setVisible(true);
			previewLabel.setText(mediaItems.size() + " Item" + ((mediaItems.size() > 1) ? "s" : ""));
			imgWebCamCapturedPreviewImage.setImage(img);
			
			double height = bottomCameraControlPane.getHeight() - 20;
			imgWebCamCapturedPreviewImage.setFitWidth(height);
			imgWebCamCapturedPreviewImage.setFitHeight(height);
			
			previewRegion.setLayoutY(bottomCameraControlPane.getLayoutY() - height - 20);

		}
	}
	
	/**
	 * The contains check keeps the button from being added twice. Removing it when it is absent
	 * does nothing.
	 */
	protected void updateDoneButton(){
		if(mediaItems != null && !mediaItems.isEmpty() && doneButton != null){
			if(!completionContainer.getChildren().contains(doneButton)){
				completionContainer.getChildren().add(doneButton);
			}
		}else {
			completionContainer.getChildren().remove(doneButton);
		}
	}
	
	/**
	 * Uses the newest grabbed frame and does nothing if none exists or it has no area. It writes
	 * the full image and then a thumbnail that fits within 384x384, both as JPEG quality 80. A
	 * failed write logs and returns before the media is added. The media records the full image's
	 * width and height.
	 */
	protected void capturePhoto(){
		
		if(webCam != null){
			BufferedImage webCamImage = webCam.getLatestImage();
			if(webCamImage == null || webCamImage.getWidth() <= 0 || webCamImage.getHeight() <= 0){
				return;
			}
			
			File mediaFile = webCam.createTempMediaFile("jpg");
			OutputStream out = null;
			Bitmap bitmap = new JavaGuiBitmap(webCamImage);
			try {
				out = new BufferedOutputStream(new FileOutputStream(mediaFile));
				bitmap.compress(Bitmap.Format.JPEG, 80, out);
			} catch (Exception e) {
				LOG.error(JavaGuiCameraPane.class, e.getMessage(),e);
				return;
			}finally{
				StreamUtils.closeOutputStream(out);
			}
			
			Bitmap thumb = Image.scaleBitmapMaintainAspectRatio(bitmap,384,384);
			File thumbFile = webCam.createTempMediaFile("jpg");
			try {
				out = new BufferedOutputStream(new FileOutputStream(thumbFile));
				thumb.compress(Bitmap.Format.JPEG, 80, out);
			} catch (Exception e) {
				LOG.error(JavaGuiCameraPane.class,e.getMessage(),e);
				return;
			}finally{
				StreamUtils.closeOutputStream(out);
			}
			
			CapturedMedia media =  new CapturedMedia(mediaFile, thumbFile,"image/jpeg",bitmap.getWidth(),bitmap.getHeight());
			media.setLocation((Locator.getInstance() == null) ? null : Locator.getInstance().getBestKnownLocation());
			mediaItems.add(media);
			
			updatePreviewPanel(SwingFXUtils.toFXImage(((JavaGuiBitmap) thumb).getBufferedImage(), null));
			
			bitmap.recycle();
			thumb.recycle();
		}
	}
	
	/**
	 * Stacks the icon above a caption. A shared label passed in gets its text overwritten here, so
	 * the record handlers can change it later.
	 */
	private VBox getCameraControl(ImageButton image,String labelTxt,Label globalLabel){
		VBox container = new VBox();
		container.getChildren().add(image);
		container.setAlignment(Pos.CENTER);
		Label label;
		if(globalLabel != null){
			label = globalLabel;
			label.setText(labelTxt);
		}else {
			label = new Label(labelTxt);
		}
		label.setTextFill(Color.WHITE);
		container.getChildren().add(label);
		return container;
	}
	
	/**
	 * Receives the captured items; it is also the callback type used for the gallery session.
	 */
	public interface MediaCaptureCallback {
	      void finished(List<CapturedMedia> mediaItems);
	}
	
	/**
	 * Overlay with a red dot, "Recording" and elapsed m:ss time, placed at the bottom right just
	 * above the controls.
	 */
	private class RecordIndicator {
		private long startTime;
		private Label timer;
		private Timer updater;
		private TimerTask updateTask;
		private GridPane grid = new GridPane();
		
		public RecordIndicator(){
			grid = new GridPane();
			HBox label = new HBox();
			label.setAlignment(Pos.CENTER);
			label.getChildren().add(new ImageButton(recordImage));
			Label recordLabel = new Label("Recording");
			recordLabel.setTextFill(Color.RED);
			recordLabel.setAlignment(Pos.CENTER_RIGHT);
			label.getChildren().add(recordLabel);
			
			grid.add(new ImageButton(recordImage), 0, 0);
			grid.add(recordLabel, 1, 0);
			
			timer = new Label();
			timer.setTextFill(Color.WHITE);
			timer.setFont(Font.font("Verdana", 32));
			timer.setAlignment(Pos.BASELINE_RIGHT);
			grid.add(timer,0,1,2,1);
			GridPane.setHalignment(timer, HPos.RIGHT);
			
			timerRegion.getChildren().add(grid);
			// CSS and layout are applied first so the grid has real sizes. Then x = stage width -
			// grid width - 20 and y = bar top - grid height - 10.
			timerRegion.applyCss();
			timerRegion.layout();
			double bottom = bottomCameraControlPane.getLayoutY();
			double y = bottom - grid.getHeight() - 10;
			double x = cameraStage.getWidth() - grid.getWidth() - 20;
			timerRegion.setLayoutX(x);
			timerRegion.setLayoutY(y);
			timerRegion.setVisible(false);
		}
		
		/**
		 * Each start creates a new java.util.Timer ticking every 500 ms from no delay, so the
		 * shown seconds lag by under half a second. For example, 125,400 ms gives secs 125, mins 2
		 * and 5 left over, shown as "2:05". The text is set through runLater because TimerTask
		 * runs on the Timer's own thread.
		 */
		public void showTimer(){
			timerRegion.setVisible(true);
			startTime = System.currentTimeMillis();
			updater = new Timer();
			updateTask  = new TimerTask() {
				@Override
				public void run() {
					long timeInMillis = (System.currentTimeMillis() - startTime);
					
					int secs = (int) (timeInMillis / 1000);
					final int mins = secs / 60;
					final int secsRounded = secs % 60;
					
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							timer.setText("" + mins + ":" + String.format("%02d", secsRounded));
							
						}
					});
				}
			};
			updater.schedule(updateTask, 0, 500);
		}
		
		/**
		 * Must follow showTimer, since updater and updateTask are assigned only there. Cancelling
		 * ends the Timer thread, and clearing the text stops the next start from briefly showing
		 * the old time.
		 */
		public void hideTimer(){
			updater.cancel();
			updater.purge();
			updateTask.cancel();
			
			timerRegion.setVisible(false);
			timer.setText("");
			LOG.verbose(JavaGuiCameraPane.class,"WebCam Capturing Timer Removed");
		}
	}
}

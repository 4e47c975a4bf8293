/*
 * Desktop capture session that lets the user pick existing media files with a JavaFX FileChooser
 * instead of a camera. Each chosen file is copied into a media folder under a unique name and
 * classified by its probed MIME type. It then becomes either a CapturedMedia with a thumbnail
 * file, on the callback path, or an Image, Video or Audio in the inherited mediaItems list. The
 * offered filters depend on feature-gallery mode, then the photos-only flag.
 */
package net.dorroria.ccps.script;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javafx.stage.FileChooser;
import net.dorroria.ccps.CCPSJavaGui;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.media.camera.JavaGuiCameraPane;
import net.dorroria.ccps.media.v2.CapturedMedia;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.util.EnvironmentFactory;
import net.dorroria.ccps.util.StreamUtils;

public class MediaCaptureSession extends CaptureSession {
	private static final long serialVersionUID = 1175105451324105419L;
	protected static final Logger LOG = LoggerFactory.getLogger();
	
	private static final String[] SUPPORTED_FEATURE_GALLERY_FORMATS = { "*.xls", "*.xlsx", "*.csv" };
	
	private static final String[] SUPPORTED_AUDIO_FORMATS = { "*.wav", "*.mp3", "*.wma" };
	private static final String[] SUPPORTED_IMAGE_FORMATS = { "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.tiff" };
	private static final String[] SUPPORTED_VIDEO_FORMATS = { "*.mp4", "*.flv", "*.mkv", "*.3gp", "*.avi", "*.mov" };
	/**
	 * Sized to 6 + 3 + 5 = 14 entries, filled by the static block in video, audio, image order.
	 */
	private static final String[] ALL_SUPPORTED_FORMATS = new String[SUPPORTED_VIDEO_FORMATS.length + SUPPORTED_AUDIO_FORMATS.length + SUPPORTED_IMAGE_FORMATS.length];
	
	/**
	 * Only consulted when feature-gallery mode is off.
	 */
	private boolean photosOnly = false;
	
	static {
		int i=0;
		for(int j=0; j<SUPPORTED_VIDEO_FORMATS.length; j++, i++)
			ALL_SUPPORTED_FORMATS[i] = SUPPORTED_VIDEO_FORMATS[j];
		for(int j=0; j<SUPPORTED_AUDIO_FORMATS.length; j++, i++)
			ALL_SUPPORTED_FORMATS[i] = SUPPORTED_AUDIO_FORMATS[j];
		for(int j=0; j<SUPPORTED_IMAGE_FORMATS.length; j++, i++)
			ALL_SUPPORTED_FORMATS[i] = SUPPORTED_IMAGE_FORMATS[j];
	}
		
	@ScriptCallable
	public static MediaCaptureSession createSession() {
		return new MediaCaptureSession();
	}
	
	private MediaCaptureSession() {
		super();
	}
	
	@Override
	@ScriptCallable
	public void startCapture(FunctionBasedCallback functionBasedCallback, String title) {
		// The chooser opens only in picker mode. showOpenDialog blocks until it closes, so the
		// callback fires after the selection is processed, or immediately otherwise.
		if(isPickerMode()) {
			createFileChooser(null);
		}
		functionBasedCallback.finished();
	}

	@ScriptCallable
	public void startCapture(JavaGuiCameraPane.MediaCaptureCallback callback) {
		// This variant always opens the chooser and hands the filled list, possibly empty, to the
		// callback.
		List<CapturedMedia> media = new ArrayList<CapturedMedia>();
		createFileChooser(media);
		callback.finished(media);
	}
	
	/**
	 * A null list selects the mediaItems path; a non-null list receives CapturedMedia entries
	 * instead.
	 */
	private void createFileChooser(List<CapturedMedia> capturedMedia) {
		FileChooser chooser = new FileChooser();
		chooser.setInitialDirectory(EnvironmentFactory.getExternalStoragePublicDirectory(EnvironmentFactory.PublicDirectoryType.Pictures));
		
		// Feature-gallery mode takes precedence over photos-only.
		if (isFeatureGalleryMode()) {
			FileChooser.ExtensionFilter featureGalleryFilter = new FileChooser.ExtensionFilter("Spreadsheet", SUPPORTED_FEATURE_GALLERY_FORMATS);
			chooser.getExtensionFilters().addAll(featureGalleryFilter);
			chooser.setSelectedExtensionFilter(featureGalleryFilter);
		}
		else if (photosOnly) {
			FileChooser.ExtensionFilter photoFilter = new FileChooser.ExtensionFilter("Photos", SUPPORTED_IMAGE_FORMATS);
			chooser.getExtensionFilters().addAll(photoFilter);
			chooser.setSelectedExtensionFilter(photoFilter);
		}
		else {
			FileChooser.ExtensionFilter audioFilter = new FileChooser.ExtensionFilter("Audio", SUPPORTED_AUDIO_FORMATS);
			FileChooser.ExtensionFilter photoFilter = new FileChooser.ExtensionFilter("Photos", SUPPORTED_IMAGE_FORMATS);
			FileChooser.ExtensionFilter videoFilter = new FileChooser.ExtensionFilter("Videos", SUPPORTED_VIDEO_FORMATS);
			FileChooser.ExtensionFilter allFilter = new FileChooser.ExtensionFilter("All Supported", ALL_SUPPORTED_FORMATS);
			chooser.getExtensionFilters().addAll(audioFilter, photoFilter, videoFilter, allFilter);
			chooser.setSelectedExtensionFilter(allFilter);
		}

		List<File> selectedFiles;
		// Both dialogs yield null when the user cancels, leaving mediaItems untouched.
		if(isMultiSelect()) {
			selectedFiles = chooser.showOpenMultipleDialog(CCPSJavaGui.getRootWindow());
		}
		else {
			File selectedFile = chooser.showOpenDialog(CCPSJavaGui.getRootWindow());
			if(selectedFile != null) {
				selectedFiles = Collections.singletonList(selectedFile);
			}
			else {
				selectedFiles = null;
			}
		}
		try {
			// The folder is created even when nothing was selected.
			File importedMediaFolder = getMediaFolder(); 
			if(Files.notExists(importedMediaFolder.toPath())) 
				Files.createDirectories(importedMediaFolder.toPath());
			
			if(selectedFiles != null) {
				// The list is replaced rather than appended, so a new selection discards the
				// previous one.
				mediaItems = new LinkedList<>(); 
				
				for(File f : selectedFiles) {
					String filename = f.getName();
					String[] basenameAndExt = FileManager.getBasenameAndExtension(filename);
					File newFile = new File(importedMediaFolder, filename);
					int count = 0;
					// Pick a free name like "name (1).ext" when the file already exists
					while(newFile.exists())
						newFile = new File(importedMediaFolder, basenameAndExt[0] + " (" + (++count) + ")" + 
							(basenameAndExt[1].equals("")?"":"." + basenameAndExt[1]));
					
					// Files.copy without options throws if the target exists, which the renaming
					// loop above avoids; e.g. "scan.jpg" becomes "scan (1).jpg", then "scan
					// (2).jpg".
					newFile = java.nio.file.Files.copy(f.toPath(), newFile.toPath()).toFile();
					// Probed from the source file. Null or unrecognised types fall back to "photo"
					// in getTypeFor.
					String type = java.nio.file.Files.probeContentType(f.toPath());
					String fileType = getTypeFor (type);

					File thumbFile = new File(importedMediaFolder, "thumb_" + basenameAndExt[0] + "." + basenameAndExt[1]); 
					
					Bitmap decodeFile = null;
					Bitmap bitmap;
					
					switch(fileType) {
						case "photo":
							if(capturedMedia != null) {
								bitmap = GraphicsFactory.decodeFile(newFile.getAbsolutePath());
								capturedMedia.add(new CapturedMedia(newFile, getThumbnail(bitmap, thumbFile.getAbsolutePath()), type, bitmap.getWidth(), bitmap.getHeight()));
							}
							else {
								decodeFile = GraphicsFactory.decodeFile(newFile.getAbsolutePath());
								Image img = new Image(newFile);
								img.setMimeType(type);
								img.setOriginalFilename(f.getName());
								mediaItems.add(img);
								
								if (decodeFile != null) {
									// The stored thumbnail is scaled to 512x384 and written where
									// FileManager.getThumbnailFile says.
									Bitmap thumb = GraphicsFactory.createScaledBitmap(
											decodeFile, 512, 384, true);
									if (thumb != null) {
										FileManager.writeFile(FileManager.getThumbnailFile(newFile), thumb);
									}
								}
							}
							break;
						case "video":
							if(capturedMedia != null) {
								// Video and audio use a bundled icon as the thumbnail rather than
								// content from the file.
								bitmap = GraphicsFactory.loadBitmapFromResource("video.png", false);
								capturedMedia.add(new CapturedMedia(newFile, getThumbnail(bitmap, thumbFile.getAbsolutePath()), type));
							}
							else {
								Video video = new Video(newFile);
								video.setMimeType(type);
								video.setOriginalFilename(f.getName());
								mediaItems.add(video);
							}
							break;
						case "audio":
							if(capturedMedia != null) {
								bitmap = GraphicsFactory.loadBitmapFromResource("audio.png", false);
								capturedMedia.add(new CapturedMedia(newFile, getThumbnail(bitmap, thumbFile.getAbsolutePath()), type));
							}
							else {
								Audio audio = new Audio(newFile);
								audio.setMimeType(type);
								audio.setOriginalFilename(f.getName());
								mediaItems.add(audio);
							}
							break;
						default:
							throw new RuntimeException("Unexpected or Unknown File Type");
					}
				}
			}
		} catch (IOException e) {
			// An IOException from creating the folder, copying or probing stops the loop; files
			// already copied stay in the folder.
			throw new RuntimeException("Error copying media to work folder");
		}
	}
	
	private File getThumbnail(Bitmap bitmap, String output) {
		Bitmap thumb = net.dorroria.ccps.obj.image.Image.scaleBitmapMaintainAspectRatio(bitmap, 384, 384);
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(output));
			// Written as JPEG at quality 80.
			thumb.compress(Bitmap.Format.JPEG, 80, out);
		} catch (Exception e) {
			LOG.error(JavaGuiCameraPane.class, e.getMessage(), e);
		} finally {
			StreamUtils.closeOutputStream(out);
		}

		// The input bitmap is recycled here too, so callers must not rely on it afterwards.
		bitmap.recycle();
		thumb.recycle();		
		// The File is returned even if writing failed, since errors are only logged.
		return new File(output);
	}
	
	private File getMediaFolder() {
		// A storage path set on the session overrides the default "ImportedMedia" folder.
		if(this.getStoragePath() != null) 
			return new File(this.getStoragePath());
		
		return new File(FileManager.getFileDirectory(), "ImportedMedia");
	}
	
	@ScriptCallable
	public void setPhotosOnlyMode(boolean photosOnly) {
		this.photosOnly = photosOnly;
	}
	
	private String getTypeFor(String type) {
		if(type == null) return "photo";
		// Only the major type is kept, e.g. "video/mp4" gives "video", while "application/pdf"
		// gives "photo".
		type = type.split("/")[0];
		if(type.equals("audio")) return "audio";
		if(type.equals("video")) return "video";
		return "photo";
	}	
}

package net.dorroria.ccps.media.v2;

import java.io.File;
import java.util.UUID;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.hardware.location.Location;
import net.dorroria.ccps.media.Audio;
import net.dorroria.ccps.media.Image;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.media.Video;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;

/**
 * A piece of media created by a {@link CaptureMediaSession}, together with
 * its thumbnail, mime type and metadata.
 */
public class CapturedMedia {

	/**
	 * The actual media, a photo, audio, or video.
	 */
	private File mediaFile;
	
	/**
	 * The thumbnail of the media.
	 */
	private File mediaThumb;
	
	/**
	 * The mime type of the media.
	 */
	private String mimeType;
	
	/**
	 * The metadata associated with the media
	 */
	private MediaMetadata metadata = new MediaMetadata();
	
	/**
	 * Flag that monitors whether the metadata has been populated
	 * so that lazy loading can be accomplished.
	 */
	private boolean metadataPopulated = false;
	
	public CapturedMedia(File mediaFile, File mediaThumb, String mimeType) {
		this.mediaFile = mediaFile;
		this.mediaThumb = mediaThumb;
		this.mimeType = mimeType;
	}
	
	/**
	 * Width and height go straight into the metadata. Lazy population never sets them, so these
	 * values survive it.
	 */
	public CapturedMedia(File mediaFile, File mediaThumb, String mimeType, int width, int height) {
		this.mediaFile = mediaFile;
		this.mediaThumb = mediaThumb;
		this.mimeType = mimeType;
		this.metadata.setWidth(width);
		this.metadata.setHeight(height);
	}
	
	@ScriptCallable
	public File getMediaFile() {
		return mediaFile;
	}

	public File getMediaThumb() {
		return mediaThumb;
	}
	
	public Bitmap getThumbnailBitmap() {
		// Requires a non-null thumbnail file.
		return GraphicsFactory.decodeFile(mediaThumb.getAbsolutePath());
	}
	
	@ScriptCallable
	public String getMimeType() {
		return mimeType;
	}

	@ScriptCallable
	public MediaMetadata getMetadata() {
		// Reads from the file only once, on first request. For images, a position, date or
		// orientation found in the file replaces values set earlier, including a location given
		// through setLocation.
		if (!metadataPopulated) {
			metadata.populate(mediaFile, mimeType);
			metadataPopulated = true;
		}
		return metadata;
	}

	/**
	 * Sets the magnetic north to be stored with the metadata of this media.
	 * 
	 * @param magneticNorth The magnetic north to be stored as metadata.
	 */
	public void setMagneticNorth(Float magneticNorth) {
		metadata.setMagneticNorth(magneticNorth);
	}

	/**
	 * Similar to {@link #setMagneticNorth(Float)} except it sets the true north.
	 * 
	 * @param trueNorth The true north to be stored as metadata.
	 */
	public void setTrueNorth(Float trueNorth) {
		metadata.setTrueNorth(trueNorth);
	}

	/**
	 * Sets the location of this media. A null location is ignored.
	 * 
	 * @param location The location as found by the platform location provider.  
	 */
	public void setLocation(Location location)
    {
		if (location != null) {
			// Longitude goes before latitude, the same order MediaMetadata uses for EPSG:4326
			// points.
			metadata.setLocation(new net.dorroria.ccps.obj.panel.map.geometry.Point(
					SRS.EPSG4326, 
					location.getLongitude(), 
					location.getLatitude()
					));
		}
    }

	@ScriptCallable
	public net.dorroria.ccps.obj.panel.map.geometry.Point getLocation() {
        // Checks the stored field first so that an explicit location avoids reading the file.
        // Population is triggered only when no location is set.
        net.dorroria.ccps.obj.panel.map.geometry.Point p = (net.dorroria.ccps.obj.panel.map.geometry.Point) metadata.getLocation();
        if (p==null) p = (net.dorroria.ccps.obj.panel.map.geometry.Point) getMetadata().getLocation();
		return p;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality depend only on mediaFile, so two instances for the same file are equal
		// even with a different thumbnail or mime type.
		result = prime * result + ((mediaFile == null) ? 0 : mediaFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CapturedMedia other = (CapturedMedia) obj;
		if (mediaFile == null) {
			if (other.mediaFile != null)
				return false;
		} else if (!mediaFile.equals(other.mediaFile))
			return false;
		return true;
	}
	
	@ScriptCallable
	public Media getMedia() {
		Media media;
		// The mime type prefix picks the class, and anything that is neither video nor audio is
		// treated as an image. A null mime type throws here.
		if (getMimeType().startsWith("video")) {
			media = new Video(getMediaFile(), getMimeType());
		} else if (getMimeType().startsWith("audio")) {
			media = new Audio(getMediaFile(), getMimeType());
		} else {
			media = new Image(getMediaFile(), getMimeType());
			String orientation = (String )media.getMetadata().get("Orientation");
			// Values 0 and 1 skip rotation. A missing Orientation also reaches autoRotateImage,
			// which then returns the image unchanged.
			if (!"0".equals(orientation) && !"1".equals(orientation)) {
				media = autoRotateImage((Image )media);
			}
		}
		// Runs after any rotation, so the thumbnail is copied to the thumbnail location of the
		// media actually returned.
		File thumbFile = media.getThumbnailFile();
		FileManager.copyFile(getMediaThumb(), thumbFile);
		return media;
	}
	
	private Image autoRotateImage(Image imageMedia) {
		if (imageMedia.getMetadata().containsKey("Orientation")) {
			// A non-numeric Orientation value throws NumberFormatException.
			int orientation = Integer.valueOf((String )imageMedia.getMetadata().get("Orientation"));
			File image = imageMedia.getFile();
			Bitmap bitmap = GraphicsFactory.decodeFile(image.getAbsolutePath());
			Bitmap rotated = GraphicsFactory.rotateExif(bitmap, orientation);
			// The rotated copy gets a random name in the cache directory, leaving the captured
			// file untouched. Every call writes a new file.
			File newFile = new File(EnvironmentFactory.getCacheDirectory() + "/CameraV2Media", UUID.randomUUID().toString());
			if (!newFile.getParentFile().exists()) {
				newFile.getParentFile().mkdirs();
			}
			GraphicsFactory.saveBitmap(rotated, imageMedia.getMimeType(), newFile, image, false);
			// Both bitmaps are recycled only after saving has finished with them.
			bitmap.recycle();
			rotated.recycle();
			return new Image(newFile, imageMedia.getMimeType());
		}
		
		return imageMedia;
	}
	
}

/*
 * Base for observations that carry a media item with a title, a description, an attached location
 * UUID and a flag to attach the item to the device; subclasses supply the file string.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ContainsMultipartData;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.observations.ObsBlob;

public abstract class AbstractMediaObservation extends ObsBlob implements ContainsMultipartData, CCPSLoadable {
	
	protected static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Defaults to false until a script sets it.
	 */
	protected Boolean attachToDevice = false;
	
	/** Actual Media item storing the media file */
	protected Media media;
	
	/** Title associated for identification purposes */ 
	protected String title;
	
	/** More detailed description information */
	protected String description;

	/** UUID of the attached location */
	protected String locationUuid;

	public AbstractMediaObservation() {
		super();
	}
	
	/**
	 * Stores the media item that getMediaItem returns and that the thumbnail path is read from.
	 */
	@ScriptCallable
	public void setValue(Media value) {
		media = value;
	}
	
	@ScriptCallable
	public Media getMediaItem() {
		return media;
	}

	public abstract String getFileString();
	
	@ScriptCallable
	public String getTitle() {
		return title;
	}
	
	@ScriptCallable
	public void setTitle(String title) {
		this.title = title;
	}
	
	@ScriptCallable
	public String getDescription() {
		return description;
	}
	
	@ScriptCallable
	public void setDescription(String description) {
		this.description = description;
	}
	
	@ScriptCallable
	public String getLocationUuid() {
		return locationUuid;
	}
	
	@ScriptCallable
	public void setLocationUuid(String locationUuid) {
		this.locationUuid = locationUuid;
	}	
	
	@ScriptCallable
	public void setAttachToDevice(Boolean attachToDevice) {
		this.attachToDevice = attachToDevice;
	}

	@ScriptCallable
	public String getThumbnailFile() {
	    // Absolute path of the media's thumbnail, or null when no media is set or the media has no
	    // thumbnail file.
	    return (media != null && media.getThumbnailFile() != null ? media.getThumbnailFile().getAbsolutePath():null);
	}
	
	/**
	 * Not script-callable, unlike the setter; returns null if a script passed null.
	 */
	public Boolean getAttachToDevice() {
	    return attachToDevice;
	}
	
}

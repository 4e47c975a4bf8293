package net.dorroria.ccps.media.v2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Location, date, heading and size of one captured item. Only image files get values read from the
 * file. For other types, only what the setters provide is kept.
 */
public class MediaMetadata {
	
	private Geometry location;
	private Date date;
	private Float magneticNorth;
	private Float trueNorth;
	private Integer orientation;
	/**
	 * Width and height stay 0 unless the sizing constructor of CapturedMedia or the setters supply
	 * them.
	 */
	private int width;
	private int height;
	
	protected void populate(File mediaFile, String mimeType) {
		if (mimeType.startsWith("image")) {
			populateImageMetadata(mediaFile);
		}
	}
		
	private void populateImageMetadata(File imageFile) {
		ImageMetadataProvider provider = MetadataProviderFactory.createImageMetadataProvider(imageFile);
		float[] latLon = new float[2];
		if (provider.getLatLong(latLon)) //latlong[0] is latitude, 1 = longitude
		{
			// Point takes longitude before latitude.
			location = new Point(SRS.EPSG4326, latLon[1], latLon[0]);
		}
		String dateStr = provider.getDate();
		// Blank or missing dates leave date null, because there is no setter for it.
		if (dateStr != null && !dateStr.trim().equals("")) {
			// EXIF uses colons in the date part as well. With no zone in the pattern, the text is
			// read in the default time zone. Any parse failure is swallowed and date stays null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			try {
				date = sdf.parse(dateStr);
			} catch (Throwable e) {}
		}
		if (provider.getExifOrientation() != null) {
			// A non-numeric orientation string throws NumberFormatException out of populate.
			orientation = Integer.valueOf(provider.getExifOrientation());
		}
		
	}

	/**
	 * @return the location
	 */
	@ScriptCallable
	public Geometry getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	@ScriptCallable
	public void setLocation(Geometry location) {
		this.location = location;
	}

	/**
	 * @return the date
	 */
	@ScriptCallable
	public Date getDate() {
		return date;
	}

	/**
	 * @return the magneticNorth
	 */
	@ScriptCallable
	public Float getMagneticNorth() {
		return magneticNorth;
	}

	/**
	 * Set through the {@link CapturedMedia} class which has its own
	 * {@link CapturedMedia#setMagneticNorth(Float)} call.
	 * 
	 * @param magneticNorth the magneticNorth to set
	 */
	public void setMagneticNorth(Float magneticNorth) {
		this.magneticNorth = magneticNorth;
	}

	/**
	 * @return the trueNorth
	 */
	@ScriptCallable
	public Float getTrueNorth() {
		return trueNorth;
	}
	
	/**
	 * Set through the {@link CapturedMedia} class which has its own
	 * {@link CapturedMedia#setTrueNorth(Float)} call.
	 * 
	 * @param trueNorth the trueNorth to set
	 */
	public void setTrueNorth(Float trueNorth) {
		this.trueNorth = trueNorth;
	}
	
	/**
	 * @return the orientation
	 */
	public Integer getOrientation() {
		return orientation;
	}
	
	/**
	 * @param orientation the orientation to set
	 */
	public void setOrientation(Integer orientation) {
		this.orientation = orientation;
	}
	
	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}
}

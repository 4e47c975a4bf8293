/*
 * Abstract reader and writer of image metadata. Each subclass reads tags from the File given at
 * construction, and can also copy that metadata to another file or add GPS tags.
 */
package net.dorroria.ccps.media.metadata;

import java.io.File;

import net.dorroria.ccps.hardware.location.Location;

public abstract class ImageMetadataProvider {

    protected final File file;

    public ImageMetadataProvider(File file) {
        this.file = file;
    }

    /**
     * @return the {@link String} date in standard EXIF format
     */
    public abstract String getDate();

    /**
     * Fills the caller's array and reports through the return value whether a position was found.
     * MediaMetadata passes a two-element array, reading index 0 as latitude and index 1 as
     * longitude.
     */
    public abstract boolean getLatLong(float[] latLong);

    public abstract String getGpsDate();

    public abstract String getGpsTime();

    public abstract String getGpsProcessingMethod();

    public abstract String getImageWidth();

    public abstract String getImageHeight();

    public abstract String getExifOrientation();

    public abstract String getCameraMake();

    public abstract String getCameraModel();

    public abstract Integer getFlash();

    public abstract double getFocalLength();

    public abstract Integer getWhiteBalance();

    public abstract double getAltitude();

    public abstract Integer getAltitudeRef();

    public abstract String getAperture();

    public abstract String getExposureTime();

    public abstract String getIso();

    public abstract void copyMetadata(File outputFile, String latitude,
            String longitude, boolean setTime);

    public abstract void addGPSMetadata(Location location, byte[] latitudeRef,
            Integer realHour, Integer realMinute, Integer realSeconds);

}

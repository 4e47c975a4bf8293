/*
 * Represents a photo whose metadata is read lazily from an ImageMetadataProvider into a cached,
 * ordered map of display labels. Only the fields the provider returns are added, and a few numeric
 * ones become text such as On/Off or above/below sea level. getDate parses the cached Date entry,
 * and getPoint forces the metadata read so the location is filled. Both therefore work without an
 * earlier getMetadata call.
 */
package net.dorroria.ccps.media;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.media.metadata.ImageMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.util.StringUtils;

public class Image extends Media {   
    /**
     * Read once when Image is initialised, so LoggerFactory.IMPL must be set before then or LOG
     * stays null.
     */
    private static final Logger LOG = LoggerFactory.getLogger();
    public static final String TYPE = "photo";
    private static final String DATE_KEY = "Date";
    /**
     * Public and shared; both uses here lock on it because SimpleDateFormat is not thread-safe. It
     * parses in the JVM's default time zone.
     */
    public static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
    private Map<String, String> metadata;
    private Date date;
    private Point location;
    private String mimeType;

    public Image(java.io.File file ) {
        super(file);
    }

    public Image(java.io.File file, String mimeType) {
        super(file);
        this.mimeType = mimeType;
    }

    public Map<String, String> getMetadata() {
        if (null == metadata) {
            // The map is assigned before it is filled, so an exception from the provider leaves a
            // partial map that later calls return as is.
            metadata = new LinkedHashMap<String, String>();
            ImageMetadataProvider metadataProvider = MetadataProviderFactory.createImageMetadataProvider(getFile());

            metadata.put("Title", getFile().getName());

            String date = metadataProvider.getDate();
            if (null != date) {
                metadata.put(DATE_KEY, date);
            }

            boolean hadLatLon;
            // The provider fills this two-slot array and reports whether it did.
            float[] latLon = new float[2];
            hadLatLon = metadataProvider.getLatLong(latLon);
            if (hadLatLon) {
                // The Point takes the slots in the reverse order of the Location text below: slot
                // 1 first, then slot 0.
                this.location = new Point(SRS.EPSG4326, latLon[1], latLon[0]);
                metadata.put("Location", latLon[0] + ", " + latLon[1] );
            }

            String gpsDate = metadataProvider.getGpsDate();
            if (gpsDate != null) {
                metadata.put("GPS Date", gpsDate);
            }

            String gpsTime = metadataProvider.getGpsTime();
            if (gpsTime != null) {
                metadata.put("GPS Time", gpsTime);
            }

            Double altitude = metadataProvider.getAltitude();
            Integer altitudeRef = metadataProvider.getAltitudeRef();
            // altitude is unboxed, so the provider must not return null for it. Double.MIN_VALUE
            // is the smallest positive double, so only positive altitudes are shown. For example,
            // 120.0 with ref 0 gives "120.0m above sea level", and with ref 1 "below sea level".
            if ((altitude > Double.MIN_VALUE) && (altitudeRef != null)) {
                metadata.put("Altitude", altitude + "m " + ((altitudeRef <= 0)
                        ? "above sea level"
                        : "below sea level"));
            }

            String gpsProcessingMethod = metadataProvider.getGpsProcessingMethod();
            if (gpsProcessingMethod != null) {
                metadata.put("GPS Processing Method", gpsProcessingMethod);
            }

            String width = metadataProvider.getImageWidth();
            if (null != width) {
                metadata.put("Width", width);
            }

            String height = metadataProvider.getImageHeight();
            if (null != height) {
                metadata.put("Height", height);
            }

            String orientation = metadataProvider.getExifOrientation();
            if (null != orientation) {
                metadata.put("Orientation", orientation);
            }

            metadata.put("File Size", StringUtils.generateFileSizeString(getFile().length()));

            String make = metadataProvider.getCameraMake();
            if (null != make) {
                metadata.put("Maker", make);
            }

            String model = metadataProvider.getCameraModel();
            if (null != model) {
                metadata.put("Model", model);
            }

            Integer flash = metadataProvider.getFlash();
            if (null != flash) {
                // Any positive flash value shows On; zero or negative shows Off.
                metadata.put("Flash", (flash > 0) ? "On" : "Off");
            }

            double focalLength = metadataProvider.getFocalLength();
            // As with altitude, only a positive focal length is added.
            if (focalLength > Double.MIN_VALUE) {
                metadata.put("Focal Length", Double.toString(focalLength));
            }

            Integer whiteBalance = metadataProvider.getWhiteBalance();
            if (null != whiteBalance) {
                // Positive shows Manual; zero or negative shows Auto.
                metadata.put("White Balance", (whiteBalance > 0) ? "Manual" : "Auto");
            }

            String aperture = metadataProvider.getAperture();
            if (null != aperture) {
                metadata.put("Aperture", aperture);
            }

            String exposureTime = metadataProvider.getExposureTime();
            if (null != exposureTime) {
                metadata.put("Exposure Time", exposureTime);
            }

            String iso = metadataProvider.getIso();
            if (null != iso) {
                metadata.put("ISO", iso);
            }

            metadata.put("Path", getFile().getAbsolutePath());
        }

        return metadata;
    }

    @ScriptCallable
    public String getMeaning() {
        return TYPE;
    }

    @ScriptCallable
    public String getMimeType() {
        // With no type set, image/png is reported.
        return (mimeType == null) ? "image/png" : mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @ScriptCallable
    public Date getDate() {
        // Parsing happens only when no date is cached and a Date entry exists. A failed parse
        // leaves date null, so each later call retries and logs the warning again.
        if (null == date && getMetadata().containsKey(DATE_KEY)) {
            try {
                synchronized (simpleDateFormatter) {
                    // The Date text must match yyyy:MM:dd HH:mm:ss from its start, or
                    // ParseException is thrown.
                    date = simpleDateFormatter.parse(getMetadata().get(DATE_KEY));
                }
            } catch (ParseException e) {
                LOG.warn(Image.class, "Failed to parse date string " + getMetadata().get(DATE_KEY), e);
            }
        }
        return date;
    }

    @ScriptCallable
    public Point getPoint() {
        // Called for its side effect of setting location; the returned map is not used here.
        getMetadata();
        return location;
    }
}

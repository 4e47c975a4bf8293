/*
 * Represents an audio file whose metadata is read once, on the first getMetadata call. The data
 * comes from a provider built by MetadataProviderFactory and is cached as an ordered map of
 * display labels to strings. Reading the metadata is also what records the date and location, so
 * getDate and getPoint return null until getMetadata has run. The MIME type is set by constructor
 * or setter, with a fixed default.
 */
package net.dorroria.ccps.media;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.metadata.AudioMetadataProvider;
import net.dorroria.ccps.media.metadata.MetadataProviderFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.util.StringUtils;

public class Audio extends Media {
    public static final String TYPE = "audio";
    private Map<String, String> metadata;
    private Date date;
    private Point location;
    protected String mimeType;

    /**
     * Shared by all instances; SimpleDateFormat is not thread-safe, so each use locks on it.
     */
    private static final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.getDefault());
    
    static {
        // Set once at class load so dates are written in UTC, matching the literal Z in the
        // pattern.
        simpleDateFormatter.setTimeZone(TimeZone.getTimeZone("Zulu"));
    }

    public Audio(java.io.File file) {
        super(file);
    }

    public Audio(java.io.File file, String mimeType) {
        super(file);
        this.mimeType = mimeType;
    }

    public Map<String, String> getMetadata() {
        if (null == metadata) {
            // LinkedHashMap keeps insertion order, so the keys come out in the order they are put
            // below.
            metadata = new LinkedHashMap<String, String>();
            AudioMetadataProvider metadataProvider = MetadataProviderFactory.createAudioMetadataProvider(getFile());

            metadata.put("Title", getFile().getName());

            Date date = metadataProvider.getCreateModifyDate();
            if (null != date) {
                this.date = date;
                synchronized (simpleDateFormatter) {
                    metadata.put("Date", simpleDateFormatter.format(date));
                }
            }

            Point location = metadataProvider.getLocation();
            if (null != location) {
                this.location = location;
                metadata.put("Location", StringUtils.generateLocationString(location));
            }

            String duration = metadataProvider.getDuration();
            if (null != duration) {
                // The provider's duration string must parse as a long. Otherwise
                // NumberFormatException escapes with metadata already assigned and partly filled,
                // and later calls return that partial map.
                metadata.put("Duration", StringUtils.generateDurationString(Long.parseLong(duration), true, false));
            }

            String width = metadataProvider.getWidth();
            if (null != width) {
                metadata.put("Width", width);
            }

            String height = metadataProvider.getHeight();
            if (null != height) {
                metadata.put("Height", height);
            }

            metadata.put("File Size", StringUtils.generateFileSizeString((getFile().length())));
            metadata.put("Path", getFile().getAbsolutePath());
        }

        return metadata;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @ScriptCallable
    public String getMeaning() {
        return TYPE;
    }

    @ScriptCallable
    public String getMimeType() {
        // With no type set, audio/3gpp is reported.
        return (mimeType == null) ? "audio/3gpp" : mimeType;
    }

    @ScriptCallable
    public Date getDate() {
        return date;
    }

    @ScriptCallable
    public Point getPoint() {
        return location;
    }
}

/*
 * Abstract reader of audio metadata for the one File given at construction, answering date,
 * location, duration and size queries from it.
 */
package net.dorroria.ccps.media.metadata;

import java.io.File;
import java.util.Date;

import net.dorroria.ccps.obj.panel.map.geometry.Point;

public abstract class AudioMetadataProvider {

    protected final File file;

    public AudioMetadataProvider(File file) {
        this.file = file;
    }

    public abstract Date getCreateModifyDate();

    public abstract Point getLocation();

    public abstract String getDuration();

    public abstract String getWidth();

    public abstract String getHeight();

}

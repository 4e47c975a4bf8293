/*
 * An AudioMetadataProvider whose every getter throws RuntimeException rather than returning a
 * value. An Audio that reads its metadata through it would fail at getCreateModifyDate, the first
 * getter it calls.
 */
package net.dorroria.ccps.media;

import java.util.Date;

import net.dorroria.ccps.media.metadata.AudioMetadataProvider;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

public class JavaGuiAudioMetadataProvider extends AudioMetadataProvider {

    public JavaGuiAudioMetadataProvider(java.io.File file) {
        super(file);
    }

    @Override
    public Date getCreateModifyDate() {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public Point getLocation() {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public String getDuration() {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public String getWidth() {
        throw new RuntimeException("Not Implemented.");
    }

    @Override
    public String getHeight() {
        throw new RuntimeException("Not Implemented.");
    }
}

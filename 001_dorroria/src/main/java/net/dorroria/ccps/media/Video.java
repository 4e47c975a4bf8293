/*
 * A video is an Audio whose meaning is "video" and whose MIME type falls back to video/3gpp when
 * none was given; file handling comes from Audio.
 */
package net.dorroria.ccps.media;

import net.dorroria.ccps.ScriptCallable;

public class Video extends Audio {

    public static final String TYPE = "video";

    public Video(java.io.File file) {
        super(file);
    }

    public Video(java.io.File file, String mimeType) {
        super(file, mimeType);
    }

    @ScriptCallable
    @Override
    public String getMeaning() {
        return TYPE;
    }

    @ScriptCallable
    @Override
    public String getMimeType() {
        return mimeType == null ? "video/3gpp" : mimeType;
    }
}

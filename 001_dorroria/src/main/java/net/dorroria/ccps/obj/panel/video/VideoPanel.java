/*
 * Base for script-driven media panels, holding the URL, content type and title that scripts set,
 * while subclasses build the view and carry out saving. The URL doubles as a local path through
 * getMedia, which saving and title fallback both use, and the content type decides between audio
 * and video handling.
 */
package net.dorroria.ccps.obj.panel.video;

import java.io.File;
import java.io.FileNotFoundException;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.Panel;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.apache.commons.lang.StringUtils;

public abstract class VideoPanel extends Panel implements CCPSLoadable {

    /**
     * Filled by the subclass's render and read through its getView.
     */
    protected Object view;
    private String url;
    private String contentType;
    private String title;


    @ScriptCallable
    public void setUrl(String url) {
        this.url = url;
    }

    @ScriptCallable
    public String getUrl() {
        return this.url;
    }

    @ScriptCallable
    public abstract void reset();

    @ScriptCallable
    public void saveToMediaLibrary() throws FileNotFoundException {
        // Hands over the file behind the current URL; the subclass decides where it is saved.
        _saveToMediaLibrary(getMedia());
    }

    protected File getMedia() {
        // A new File is built on every call, so the URL must be set first because the File
        // constructor rejects null.
        return new File(getUrl());
    }

    protected abstract void _saveToMediaLibrary(File file);

    public String getContentType() {
        return contentType;
    }

    @ScriptCallable
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isAudio() {
        // StringUtils.startsWith accepts null, so a missing content type counts as not audio and
        // the panel is handled as video.
        return StringUtils.startsWith(getContentType(), "audio");
    }

    protected String getExtension() {
        // The extension is the subtype of the content type, so "video/webm" gives ".webm" and null
        // gives ".mp4". A content type without a slash makes the index 1 lookup throw.
        return "." + (contentType == null ? "mp4" : contentType.split("/")[1]);
    }

    public String getTitle() {
        // Without an explicit title, the media file name is used, for example "clip.mp4" for a URL
        // ending in "/clip.mp4".
        return title == null ? getMedia().getName() : title;
    }

    @ScriptCallable
    public void setTitle(String title) {
        this.title = title;
    }
}

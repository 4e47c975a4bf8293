/*
 * Base class for capture sessions. It keeps the mode flags and storage path that a script sets
 * before calling startCapture, and the media list that a subclass fills. Only the flags and the
 * path are serialized; the media list is transient.
 */
package net.dorroria.ccps.script;

import java.io.Serializable;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * A capture session enables the javascript script to call to start a capture
 * phase.
 *
 */
public abstract class CaptureSession implements Serializable, CCPSLoadable {

    private static final long serialVersionUID = 1541796160228683282L;

    /**
     * All four flags start false until a script sets them.
     */
    private boolean manualMode = false;
    private boolean pickerMode = false;
    private boolean multiSelect = false;
    private boolean featureGalleryMode = false;

    /**
     * Read through getStoragePath, which, unlike its setter, is not marked ScriptCallable.
     */
    private String storagePath;

    /**
     * Transient, so a deserialized session has null here until a subclass assigns it;
     * getMediaItems returns this reference directly, not a copy.
     */
    protected transient List<Media> mediaItems;

    @ScriptCallable
    public void setManualMode(Boolean manualMode) {
        // The Boolean argument is unboxed here, so passing null throws NullPointerException.
        this.manualMode = manualMode;
    }

    @ScriptCallable
    public boolean isManualMode() {
        return manualMode;
    }


    @ScriptCallable
    public boolean isPickerMode() {
        return pickerMode;
    }


    @ScriptCallable
    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }


    @ScriptCallable
    public boolean isMultiSelect() {
        return multiSelect;
    }


    @ScriptCallable
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }


    @ScriptCallable
    public List<Media> getMediaItems() {
        return mediaItems;
    }

    /**
     * Run the capture phase. When the capture phase is completed, the given
     * Function (in ccpsCallback) will be applied.
     */
    public abstract void startCapture(FunctionBasedCallback ccpsCallback, String title);

    public String getStoragePath() {
        return storagePath;
    }

    @ScriptCallable
    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    @ScriptCallable
    public boolean isFeatureGalleryMode() {
        return featureGalleryMode;
    }

    @ScriptCallable
    public void setFeatureGalleryMode(boolean featureGalleryMode) {
        this.featureGalleryMode = featureGalleryMode;
    }

}

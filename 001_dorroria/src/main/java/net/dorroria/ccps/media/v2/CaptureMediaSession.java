package net.dorroria.ccps.media.v2;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.ThreadDispatcher;
import net.dorroria.ccps.media.Media;
import net.dorroria.ccps.script.Display;
import net.dorroria.ccps.script.I18N;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * The abstract base class of all variants of the media capture manager.  This
 * class is responsible for capturing multiple media at a time and returning
 * the results back to the calling script.
 * <p>
 * Instances of {@link CaptureMediaSession} should not be created directly from 
 * a constructor.  Instead use the static factory methods that return subclasses 
 * of {@link CaptureMediaSession}.
 * 
 */
public abstract class CaptureMediaSession implements CCPSLoadable {

    /**
     * Creates media capture session with all capture types (photo, video, audio, and gallery).
     * 
     * @return A proper subclass of {@link CaptureMediaSession}.
     */
    @ScriptCallable
    public static CaptureMediaSession createNewSession() {
    	CaptureMediaSession session = CaptureMediaSessionFactory.createSession();
    	// Every enum value is added, so this session offers all capture types.
    	for (CaptureType cType : CaptureType.values()) {
			session.captureTypes.add(cType);
		}
        return session;
    }

    /**
     * Creates media capture session with the specified capture types. 
     * 
     * @param types May be null. Each value must be the name of a {@link CaptureType}.
     * 
     * @return A proper subclass of {@link CaptureMediaSession}.
     */
    @ScriptCallable
	public static CaptureMediaSession createNewSession(String... types) {
    	CaptureMediaSession session = CaptureMediaSessionFactory.createSession();
    	// A null array leaves the set empty. A name that matches no constant exactly, case
    	// included, makes valueOf throw IllegalArgumentException. Repeated names collapse in the
    	// set.
    	if (types != null) {
    		for (String type : types) {
    			session.captureTypes.add(CaptureType.valueOf(type));
    		}
    	}
        return session;
    }

    /**
     * 
     * An Enumeration of the available capture types.
     *
     */
    public enum CaptureType {
        PHOTO,

        VIDEO,

        AUDIO,

        GALLERY, 
    }
    
    /**
     * The set of capture types for this instance of the {@link CaptureMediaSession}.
     */
    protected Set<CaptureType> captureTypes = new HashSet<CaptureType>(); 
    
    /**
     * A {@link List} of {@link CapturedMedia} containing the result of the capture session. 
     */
    private List<CapturedMedia> capturedMediaItems = new LinkedList<CapturedMedia>();
    
    /**
     * The callback that will be called when all media is captured from the session.
     */
    private FunctionBasedCallback callback;
    
    /**
     * Protected constructor restricts construction to subclasses.  Use the static
     * factory methods to create a properly configured subclass.
     * 
     */
    protected CaptureMediaSession() {
    }

    /**
	 * Starts the capture on the UI thread.
	 * 
	 * @param callback Called when the capture is complete.
	 * @param title
	 */
	@ScriptCallable
	public void startCapture(FunctionBasedCallback callback, String title) {
		// Stored before the capture is scheduled, so it is already set by the time _startCapture
		// can complete. A second call replaces the earlier callback.
		this.callback = callback;
		
		ThreadDispatcher.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				_startCapture();
			}
		});
	}
	
	/**
	 * This method is overridden by subclasses in order to provide a platform
	 * specific implementation.
	 */
	protected abstract void _startCapture();
	
	/**
	 * Adds a new {@link CapturedMedia} instance to this session's list.
	 * 
	 * @param capturedMedia The {@link CapturedMedia} to add.
	 */
	protected void addCapturedMedia(CapturedMedia capturedMedia) {
		this.capturedMediaItems.add(capturedMedia);
	}
	
	/**
	 * Allows all {@link CapturedMedia} in the passed list to be added to this
	 * session's list.
	 * @param capturedMedia
	 */
	protected void addCapturedMedia(List<CapturedMedia> capturedMedia) {
		this.capturedMediaItems.addAll(capturedMedia);
	}
	
	/**
	 * Returns the results of this capture session as a list of {@link CapturedMedia}.
	 * 
	 * @return The {@link List} of {@link CapturedMedia} from this session.
	 */
	@ScriptCallable
	public List<CapturedMedia> getCapturedMedia() {
		// Returns the session's own list rather than a copy, so changes made by the caller are
		// seen by the session.
		return this.capturedMediaItems;
	}
	
	/**
	 * Returns directly a list of media, built from {@link #getCapturedMedia()}.
	 * 
	 * @return The media items as a list or null if no media were created in this session.
	 */
	@ScriptCallable
	public List<Media> getMediaItems() {
		List<Media> mediaItems = new LinkedList<Media>();
		// Each call builds new Media objects. Through getMedia this copies thumbnails again and
		// may write another rotated image file.
		for (CapturedMedia capturedMedia : capturedMediaItems) {
			Media media = capturedMedia.getMedia();
			mediaItems.add(media);
		}
		// Callers get null, not an empty list, when nothing was captured.
		return mediaItems.isEmpty() ? null : mediaItems;
	}
	
	/**
     * Signals that this capture session is complete.
     */
    protected void captureComplete() {
        // Without a callback nothing is signalled, but the results stay available through the
        // getters. The callback runs off the calling thread, with the screen masked under the same
        // key that unmask later uses.
        if (callback != null) {
            // run the callback on a separate thread while the screen is masked
            new Thread() {
                @Override
                public void run() {
                    Display.maskScreen("MediaCapture", I18N.getString("preparing_media"));
                    callback.finished();
                    Display.unmaskScreen("MediaCapture");
                }
            }.start();
        }
    }
}

package net.dorroria.ccps.media.v2;

/**
 * A factory class that produces platform specific 
 * {@link CaptureMediaSession} instances. {@link #IMPL} must 
 * be set before a session is created.
 */
public abstract class CaptureMediaSessionFactory {

    /**
     * A static implementation of the factory.
     */
    public static CaptureMediaSessionFactory IMPL = null;

    /**
     * @return A platform specific CaptureMediaSession instance.
     */
    protected static CaptureMediaSession createSession() {
        // Throws NullPointerException if IMPL has not been set.
        return IMPL._createSession();
    }
    
    protected abstract CaptureMediaSession _createSession();
}

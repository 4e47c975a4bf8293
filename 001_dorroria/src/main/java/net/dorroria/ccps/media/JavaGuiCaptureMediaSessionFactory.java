/*
 * Gives CaptureMediaSessionFactory its session type: each _createSession call builds a new
 * JavaGuiCaptureMediaSession, with no caching.
 */
package net.dorroria.ccps.media;

import net.dorroria.ccps.media.camera.JavaGuiCaptureMediaSession;
import net.dorroria.ccps.media.v2.CaptureMediaSession;
import net.dorroria.ccps.media.v2.CaptureMediaSessionFactory;

public class JavaGuiCaptureMediaSessionFactory extends CaptureMediaSessionFactory {
    protected CaptureMediaSession _createSession() {
        return new JavaGuiCaptureMediaSession();
    }
}

package net.dorroria.ccps.media.v2;

/**
 * Call back interface for when a photo is captured.
 */
public interface CapturePhotoCallback {
    /**
     * A photo was captured from the camera.
     *
     * @param capturedMedia The newly captured photo.
     */
    public void photoCaptured(CapturedMedia capturedMedia);

    /**
     * Called when the shutter on the camera is pushed to take a photo.
     */
    public void onShutter();
}

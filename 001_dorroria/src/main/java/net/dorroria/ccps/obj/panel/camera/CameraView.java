/*
 * Renderable camera view that can also capture a still photo through a callback.
 */
package net.dorroria.ccps.obj.panel.camera;

import net.dorroria.ccps.media.v2.CapturePhotoCallback;
import net.dorroria.ccps.obj.Renderable;

public interface CameraView extends Renderable {

    void takePhoto(CapturePhotoCallback callback);

}

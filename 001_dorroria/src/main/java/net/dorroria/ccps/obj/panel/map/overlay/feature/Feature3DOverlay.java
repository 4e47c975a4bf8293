/*
 * Interface for overlays that return displayable features for a rectangular area and a 3D
 * viewport, with a settable Cancellable and a layer identifier.
 */
package net.dorroria.ccps.obj.panel.map.overlay.feature;

import java.util.List;

import net.dorroria.map3d.core.geometry.Rectangle;
import net.dorroria.map3d.renderer.scene.Viewport;
import net.dorroria.map3d.resources.Cancellable;

public interface Feature3DOverlay {

    public List<DisplayableFeature> fetch3DFeatures(Rectangle rectArea,
                                                    Viewport viewport);

    public Cancellable getCancellable();

    public void setCancellable(Cancellable cancellable);

    public String getLayerIdentifier();
}

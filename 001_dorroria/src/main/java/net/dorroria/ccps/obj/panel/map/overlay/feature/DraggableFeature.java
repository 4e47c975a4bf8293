package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.obj.panel.map.geometry.Geometry;

/**
 * Adds drag notifications to a displayable feature; a reported location may be any Geometry, not
 * only a point.
 */
public interface DraggableFeature extends DisplayableFeature {

    /**
     * notification that the user has started dragging the feature about the screen
     */
    public void dragStarted();

    /**
     * Notification that the drag location has been updated
     *
     * @param newLocation the new location of the feature
     */
    public void dragLocationUpdated(Geometry newLocation);

    /**
     * notification that the users drag action has finished.
     */
    public void dragFinished();

    /**
     * @return true if the user is permitted to move this do this feature
     */
    public boolean isDraggingPermitted();

}

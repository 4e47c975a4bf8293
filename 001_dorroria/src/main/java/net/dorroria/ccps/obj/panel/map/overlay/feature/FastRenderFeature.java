package net.dorroria.ccps.obj.panel.map.overlay.feature;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

/**
 * Caches pixel bounds for a feature, valid only for the scale and SRS they were computed with.
 */
public abstract class FastRenderFeature implements DisplayableFeature {

    private double scale;
    private SRS srs;
    private Geometry cachedFeatureBounds;
    private Geometry cachedFeatureBoundsWithImageBounds;

    /**
     * returns the cached representation of the features bounds in pixels
     *
     * @return the cached bounds of the feature in pixels. NULL if no valid cache exists for the scale and srs
     * @addImageBounds if true add the image bounds to find a cache, if false only feature shape bounds
     */
    public Geometry getCachedFeatureBounds(double scale, SRS srs, boolean addImageBounds) {
        Geometry potentialFeatureBounds;

        if (addImageBounds) {
            potentialFeatureBounds = cachedFeatureBoundsWithImageBounds;
        } else {
            potentialFeatureBounds = cachedFeatureBounds;
        }

        // Scales within 1e-8 count as equal. A stale entry is dropped and null returned, so the
        // caller recomputes.
        if (potentialFeatureBounds == null || this.srs == null || !(Math.abs(this.scale - scale) < 0.00000001) || !this.srs.equals(srs)) {

            if (addImageBounds) {
                cachedFeatureBoundsWithImageBounds = null;
            } else {
                cachedFeatureBounds = null;
            }

            return null;

        }

        return potentialFeatureBounds;
    }

    /**
     * sets the cached representation of the featues bounds in pixels
     *
     * @param addImageBounds if true add the image bounds to find a cache, if false only feature shape bounds
     */
    public void setCachedFeatureBounds(Geometry cachedFeatureBounds, double scale, SRS srs, boolean addImageBounds) {
        // Only a point with a styled image has distinct bounds with the image; otherwise both
        // slots hold the same value.
        if (getBufferedGeometry() == null || getBufferedGeometry().getGeometry() == null
                || !(getBufferedGeometry().getGeometry() instanceof Point)
                || getStyle() == null || getStyle().getImage() == null) {
            cachedFeatureBoundsWithImageBounds = cachedFeatureBounds;
            this.cachedFeatureBounds = cachedFeatureBounds;
        } else {
            if (addImageBounds) {
                cachedFeatureBoundsWithImageBounds = cachedFeatureBounds;
            } else {
                this.cachedFeatureBounds = cachedFeatureBounds;
            }
        }

        // One scale and SRS are shared by both slots.
        this.scale = scale;
        this.srs = srs;
    }

    /**
     * Callable from scripts; always returns false here.
     */
    @ScriptCallable
    public boolean forceDelete() {
        return false;
    }

}

package net.dorroria.map3d.renderer.picking;

/**
 * Sprites are hit-tested by window pixel rather than by ID. A null result means nothing of this
 * entity is under the pixel, and the next entity is then asked.
 */
public interface EntityWithPickableSprites extends EntityWithPickable {
    /**
     * Returns a PickedFeature (including IDs) representing the pick.
     *
     * @param winX X coordinate of mouse in window coordinates
     * @param winY Y coordinate of mouse in window coordinates
     * @return The picked feature at the specified coordinates
     */
    PickedFeature getFeatureWithPixelCoordinates(int winX, int winY);
}

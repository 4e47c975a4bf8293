package net.dorroria.map3d.renderer.hlod.culling;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.hlod.QuadTreeTile;
import net.dorroria.map3d.renderer.scene.SceneState;

/** Culls tiles that lie below the horizon of the ellipsoid. */
public class EllipsoidCullOp implements CullOp {

    /**
     * Axes used to map world positions into scaled space, where this ellipsoid becomes the unit
     * sphere.
     */
    private Ellipsoid ellipsoid;

    private Vector3d cameraPosition;
    private Vector3d cameraPositionScaledSpace;
    private double vhMagnitudeSquared;

    /**
     * update must be called before isTileVisible, since the camera fields stay null until then.
     */
    public EllipsoidCullOp(Ellipsoid ellipsoid) {
        this.ellipsoid = ellipsoid;
    }

    /**
     * Update the cull operation with the most recent scene state.
     * @param sceneState
     *            The current scene state.
     */
    @Override
    public void update(final SceneState sceneState) {
        this.cameraPosition = sceneState.getCamera().getEye();
        this.cameraPositionScaledSpace = this.ellipsoid
            .cartesianToScaledSpace(this.cameraPosition);
        // In scaled space the ellipsoid is the unit sphere, so this is the squared eye-to-horizon
        // distance. For example, an eye at scaled distance 2 gives 4 - 1 = 3. It is negative when
        // the eye is inside the ellipsoid.
        this.vhMagnitudeSquared = this.cameraPositionScaledSpace.len2() - 1.0;
    }

    /**
     * Check if the given tile is culled based on the culling algorithm.
     * @param tile
     *            The tile to check.
     * @return True if the tile is visible and the algorithm does not suggest
     *         culling it.
     */
    @Override
    public boolean isTileVisible(QuadTreeTile tile) {
        // Either retrieve or calculate the culling point based on the tile's
        // spatial position.
        Vector3d horizonCullingPoint = (Vector3d)tile
            .getCachedData("HorizonCullingPoint");

        if (horizonCullingPoint == null) {
            horizonCullingPoint = calculateHorizonCullingPoint(tile);
            tile.putCachedData("HorizonCullingPoint",
                horizonCullingPoint);
        }

        // If there is no culling point, it corresponds to a bad tile.
        if (horizonCullingPoint == null) {
            // A tile with no culling point is reported as not visible.
            return false;
        }
        // Directional difference from the point to the culling point.
        Vector3d vt = Vector3d.getPooledInstance()
            .set(horizonCullingPoint).sub(this.cameraPositionScaledSpace);

        // The first test passes points in front of the horizon plane. The second passes points
        // outside the horizon cone. vt is pooled and is returned in finally on every path.
        try {
            // If the culling point is not below the horizon (positive), do not
            // cull.
            double vtDotVc = -vt.dot(this.cameraPositionScaledSpace);
            // If the eye point is inside the ellipsoid.
            if (vhMagnitudeSquared < 0.0) {
                // If the direction from the tile's culling point to the eye
                // point is behind the tile from the culling point (or is under
                // the eye),
                // don't cull.
                return vtDotVc <= 0.0;
            } else {
                // If the direction from the tile's culling to the eye point is
                // behind the tile from the culling point and not a sufficient
                // distance away from the culling point (in scaled space),
                // don't cull.
                return vtDotVc <= vhMagnitudeSquared
                    || ((vtDotVc * vtDotVc) / vt.len2()) <= vhMagnitudeSquared;
            }
        } finally {
            vt.dispose();
        }
    }

    /**
     * Given the spatial location from the tile, calculate the world coordinate
     * from the surface of the ellipsoid where that point is below the horizon.
     * @param tile
     *            The tile to use to calculate the horizon culling point.
     * @return The culling position, or NULL if the point cannot be culled.
     */
    private Vector3d calculateHorizonCullingPoint(QuadTreeTile tile) {
        // Direction from the center of the ellipsoid to the tile's center.
        Vector3d dirToPoint = this.ellipsoid
            .toVector3d(tile.getRectangle().getCenter());

        // A zero vector cannot be normalized, so it is left as is.
        if (!dirToPoint.equals(Vector3d.Zero)) {
            dirToPoint = this.ellipsoid.cartesianToScaledSpace(dirToPoint).nor();
        }

        double magnitude = 0.0;
        // The largest magnitude is kept so one point stands for every bounding position of the
        // tile.
        for (Vector3d position : tile.getBoundingPositions()) {
            magnitude = Math.max(magnitude,
                calculateMagnitude(position, dirToPoint));
        }

        // Starting from 0, a tile whose positions all give non-positive magnitudes yields null.
        if (magnitude <= 0.0) {
            return null;
        }

        return dirToPoint.scl(magnitude);
    }

    /**
     * Calculate the magnitude of a scaled ellipsoid point based on a given
     * position and direction.
     * @param position
     *            The position to use to calculate the magnitude.
     * @param dirToPoint
     *            The direction to the point.
     * @return The magnitude along the given direction.
     */
    private double calculateMagnitude(Vector3d position, Vector3d dirToPoint) {
        Vector3d scaledPosition = this.ellipsoid.cartesianToScaledSpace(position);
        // Magnitude squared as it relates to the scaled coordinate space.
        double magnitudeSquared = Math.max(1.0, scaledPosition.len2());
        // Magnitude from the magnitude squared.
        double magnitude = Math.max(1.0, Math.sqrt(magnitudeSquared));
        // Normalized scaled position.
        Vector3d direction = Vector3d.getPooledInstance()
            .set(scaledPosition).scl(1.0 / magnitude);
        // cos theta
        double cosAlpha = direction.dot(dirToPoint);
        // sin theta
        double sinAlpha = direction.crs(dirToPoint).len();
        // The result is 1 / cos(alpha + beta). For magnitude 2 and alpha 0, cosBeta is 0.5,
        // sinBeta is sqrt(3)/2 and the result is 2. It is non-positive once alpha + beta reaches
        // 90 degrees.
        double cosBeta = 1.0 / magnitude;
        // sqrt (1 - x^2)
        double sinBeta = Math.sqrt(magnitudeSquared - 1.0) * cosBeta;

        direction.dispose();
        return 1.0 / (cosAlpha * cosBeta - sinAlpha * sinBeta);
    }
}

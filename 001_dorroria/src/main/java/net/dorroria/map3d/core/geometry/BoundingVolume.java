package net.dorroria.map3d.core.geometry;

import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * This interface defines the methods all bounding volumes must implement.
 * 
 *
 */
public interface BoundingVolume {
    public Sphere getBoundingSphere();

    /**
     * Classifies the volume against one plane as OUTSIDE, INSIDE or INTERSECTING.
     */
    public BoundingVolumeIntersection computeIntersectionWithPlane(Plane p);

    public double computeDistanceToCamera(SceneState sceneState);
}

package net.dorroria.map3d.core.geometry;

/**
 * An enum representing the types of intersections between planes and bounding
 * volumes.
 * 
 *
 */
public enum BoundingVolumeIntersection {
    /**
     * Result of testing one bounding volume against a single plane.
     */
    OUTSIDE, INSIDE, INTERSECTING;
}

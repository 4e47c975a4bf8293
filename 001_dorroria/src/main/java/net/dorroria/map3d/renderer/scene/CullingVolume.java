/*
 * Tests bounding volumes against the six planes PerspectiveFrustum.update writes, ordered left,
 * right, bottom, top, near, far. computeIntersection gives one verdict, while
 * computeIntersectionPlaneMask returns bits for crossed planes so a child volume tests only the
 * planes its parent crossed.
 */
package net.dorroria.map3d.renderer.scene;

import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.BoundingVolumeIntersection;
import net.dorroria.map3d.core.math.vectors.Plane;

/**
 * Culling volume for bounding volume checks
 */
public class CullingVolume {

    public static final int MASK_OUTSIDE = -1;
    public static final int MASK_INSIDE = 0;
    public static final int MASK_INDETERMINATE = 0x7FFFFFFF;

    public Plane[] planes;

    CullingVolume() {
        this.planes = new Plane[6];
    }

    public BoundingVolumeIntersection computeIntersection(BoundingVolume boundingVolume) {
        boolean intersects = false;
        // Stops two short of the array, so only the four side planes are tested; near and far
        // never cull here.
        for (int i = 0; i < this.planes.length - 2; i++) {
            BoundingVolumeIntersection intersection = boundingVolume.computeIntersectionWithPlane(planes[i]);
            if(intersection==BoundingVolumeIntersection.OUTSIDE){
                return BoundingVolumeIntersection.OUTSIDE;
            }else if(intersection==BoundingVolumeIntersection.INTERSECTING){
                intersects = true;
            }
        }
        return intersects ? BoundingVolumeIntersection.INTERSECTING : BoundingVolumeIntersection.INSIDE;
    }

    public int computeIntersectionPlaneMask(BoundingVolume boundingVolume, int parentMask) {
        // An inside or outside parent settles the child with no plane test.
        if (parentMask == MASK_INSIDE || parentMask == MASK_OUTSIDE) {
            return parentMask;
        }

        int mask = MASK_INSIDE;

        for (int i = 0; i < this.planes.length; i++) {
            // MASK_INDETERMINATE sets all 31 low bits, so every plane is tested. E.g. parentMask 5
            // tests planes 0 and 2, returning 4 when plane 0 holds the volume inside and plane 2
            // crosses it.
            int flag = (i < 31) ? (1 << i) : 0;

            if (i >= 31 || ((parentMask & flag) != 0)) {
                BoundingVolumeIntersection intersection = boundingVolume.computeIntersectionWithPlane(planes[i]);

                if (intersection == BoundingVolumeIntersection.OUTSIDE) {
                    return MASK_OUTSIDE;
                } else if (intersection == BoundingVolumeIntersection.INTERSECTING) {
                    mask |= flag;
                }
            }
        }

        return mask;
    }

}

/*
 * Places the camera so a bounding volume's sphere fills the view, looking toward the sphere's
 * center projected onto the globe surface. calculateDestination builds the eye, target and up
 * vectors from the sphere and the optional orientation and tilt angles, and execute then copies
 * them into the scene camera. The three vectors are protected fields reused on each call.
 */
package net.dorroria.map3d.controller.operations;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.controller.Operation;
import net.dorroria.map3d.core.geometry.BoundingVolume;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * This is "zoom to feature" or "zoom to bounding box extents."
 */
public class ZoomToOperation implements Operation {

    protected Vector3d eye = new Vector3d();
    protected Vector3d target = new Vector3d();
    protected Vector3d up = new Vector3d();
    
    private BoundingVolume boundingVolume;
    private Double orientationAngle;
    private Double tiltAngle;
    private boolean modifiesViewport = true;
    private boolean zoom2D = false;

    public ZoomToOperation(BoundingVolume boundingVolume) {
        this(boundingVolume, null, null, false);
    }
    
    public ZoomToOperation(BoundingVolume boundingVolume, boolean zoom2D) {
        this(boundingVolume, null, null, zoom2D);
    }

    public ZoomToOperation(BoundingVolume boundingVolume, Double orientationAngle, Double tiltAngle, boolean zoom2D) {
        this.boundingVolume = boundingVolume;
        this.orientationAngle = orientationAngle;
        // Tilt is clamped to the range 0 to π/2, so 2.0 becomes about 1.5708, while null keeps
        // tilt out of the calculation.
        this.tiltAngle = (tiltAngle == null) ? null : Double.valueOf(MathUtilsD.clamp(tiltAngle, 0, Math.PI / 2));
        this.zoom2D = zoom2D;
    }

    @Override
    public void execute(SceneState sceneState) {
        calculateDestination(sceneState);
        if (this.eye != null) {
            sceneState.getCamera().getEye().set(this.eye);
        }
        if (this.target != null) {
            sceneState.getCamera().getTarget().set(this.target);
        }
        if (this.up != null) {
            sceneState.getCamera().getUp().set(this.up);
        }
        sceneState.getCamera().updatePerspectiveNearAndFar();
    }

    protected void calculateDestination(SceneState sceneState) {
        Sphere sphere = boundingVolume.getBoundingSphere();
        Vector3d center = Context.getInstance().getGlobe().scaleToGeocentricSurface(sphere.getCenter());
        // Unit vector from the surface center toward the origin, used as the viewing direction
        // before any tilt.
        Vector3d direction = Vector3d.getPooledInstance().set(0, 0, 0).sub(center).nor();
        Vector3d angleVec = Vector3d.getPooledInstance().set(Vector3d.Z);
        // A null or zero angle leaves the reference axis on Z; otherwise the axis is turned around
        // the view direction by that angle.
        if (this.orientationAngle != null && this.orientationAngle != 0) {
            angleVec.rotateRad(direction, this.orientationAngle);
        }
        Vector3d right = Vector3d.getPooledInstance().set(direction).crs(angleVec).nor();
        if (this.tiltAngle != null && this.tiltAngle != 0) {
            direction.rotateRad(right, this.tiltAngle).nor();
        }
        // Up is right crossed with the final direction, so it stays perpendicular to the view even
        // after tilting.
        this.up.set(right).crs(direction).nor();
        double fovX = sceneState.getCamera().getFieldOfViewX();
        double fovY = sceneState.getCamera().getFieldOfViewY();
        double sin = Math.sin(Math.min(fovX, fovY) * 0.5);
        // Distance at which the sphere fits the narrower field of view: a radius of 1000 with a 60
        // degree field gives sin(30°) = 0.5 and a distance of 2000.
        double distance = sphere.getRadius() / sin;
        // scl scales direction in place, so the ray below is built from the scaled vector.
        this.eye.set(center).sub(direction.scl(distance));
        Ray3d perspectiveRay = new Ray3d(this.eye, direction);
        this.target.set(perspectiveRay.getPoint(this.eye.len()).disposeAndReturn());
        direction.dispose();
        angleVec.dispose();
        right.dispose();
        perspectiveRay.dispose();
    }
    
    @Override
    public boolean modifiesViewport() {
        return this.modifiesViewport;
    }

    public void setModifiesViewport(boolean modifiesViewport) {
        this.modifiesViewport = modifiesViewport;
    }


}

package net.dorroria.map3d.renderer.scene;

import java.util.List;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.context.layers.SceneAttributes;
import net.dorroria.map3d.core.geometry.BoundingVolumeIntersection;
import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.geometry.Geodetic2d;
import net.dorroria.map3d.core.geometry.Sphere;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * Camera view representation including fields of view and methods to move and rotate
 */
public class Camera {

    /**
     * Eye, target and up define the view. Forward and right are scratch fields that getForward and
     * getRight overwrite on every call.
     */
    private Viewport viewport;

    private Vector3d eye;
    private Vector3d target;
    private Vector3d up;
    private Vector3d forward;
    private Vector3d right;

    private PerspectiveFrustum perspectiveFrustum;

    private double orthographicNear;
    private double orthographicFar;

    private double orthographicLeft;
    private double orthographicRight;
    private double orthographicTop;
    private double orthographicBottom;

    private Vector3d constrainedAxis;
    private boolean allowCrossingPoles;

    private boolean updateNearAndFar;

    protected Vector3d worldCenter = new Vector3d();

    /**
     * Creates a new camera with default settings and the given viewport.
     *
     * @param viewport the viewport of the camera
     */
    Camera(Viewport viewport) {
        this.viewport = viewport;
        // The default eye sits one unit along -Y and looks at the origin, with Z up.
        this.eye = new Vector3d().set(Vector3d.Y).scl(-1.0);
        this.target = new Vector3d();
        this.up = new Vector3d().set(Vector3d.Z);

        this.forward = new Vector3d();
        this.right = new Vector3d();
        this.orthographicNear = 0.0;
        this.orthographicFar = 1.0;
        this.orthographicLeft = 0.0;
        this.orthographicRight = 1.0;
        this.orthographicBottom = 0.0;
        this.orthographicTop = 1.0;

        // The frustum is created after eye, target and up are set, because its constructor calls
        // update(), which reads all three.
        this.perspectiveFrustum = new PerspectiveFrustum(this);
        this.constrainedAxis = new Vector3d().set(Vector3d.Z);
        this.allowCrossingPoles = false;
    }

    /**
     * @return the viewport
     */
    public Viewport getViewport() {
        return this.viewport;
    }

    /**
     * @return the eye
     */
    public Vector3d getEye() {
        // This and the next two getters return the live fields, so changing the returned vector
        // moves the camera.
        return eye;
    }

    /**
     * @return the target
     */
    public Vector3d getTarget() {
        return this.target;
    }

    /**
     * @return the up
     */
    public Vector3d getUp() {
        return this.up;
    }

    /**
     * @return the forward
     */
    public Vector3d getForward() {
        // The result is written into the shared forward field and that same instance is returned.
        // A caller that scales it changes the field until the next call.
        return forward.set(this.target).sub(this.eye).nor();
    }

    /**
     * @return the right
     */
    public Vector3d getRight() {
        // Right is forward × up, written into the shared right field. It is taken from the current
        // up, so callers that rebuild up from it must call this first.
        return right.set(target).sub(eye).crs(up).nor();
    }

    /**
     * @return the perspective frustum
     */
    public PerspectiveFrustum getPerspectiveFrustum() {
        return perspectiveFrustum;
    }

    /**
     * Update perspective frustum
     */
    void updatePerspectiveFrustum() {
        this.perspectiveFrustum.update();
    }

    /**
     * Move camera in the given direction by the given amount.
     *
     * @param direction the direction to move
     * @param amount the amount to move
     */
    public void move(Vector3d direction, double amount) {
        // The pooled temporary goes back to the pool once it has been added. Direction itself is
        // left unchanged.
        this.eye.add(Vector3d.getPooledInstance().set(direction).scl(amount).disposeAndReturn());
    }

    /**
     * Zooms in by the given amount.
     *
     * @param amount the amount to zoom in
     */
    public void zoomIn(double amount) {
        // Only the eye moves and the target stays fixed, so a positive amount closes the
        // eye–target distance.
        this.move(this.getForward(), amount);
    }

    /**
     * Zooms out by the given amount.
     *
     * @param amount the amount to zoom out
     */
    public void zoomOut(double amount) {
        this.move(this.getForward(), -amount);
    }

    /**
     * Rotates the camera about the given <code>axis</code> by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param axis the axis to rotate about
     * @param angle the angle to rotate
     */
    public void rotate(Vector3d axis, double angle) {
        // The rotation is about the origin, not the target. Eye, target and up all turn by the
        // same matrix, so the view keeps its distance from the origin. The quaternion takes
        // degrees, so the negated radian angle is converted.
        Quaternion quaternion = new Quaternion(axis, MathUtilsD.toDegrees(-angle));
        Matrix3d rotation = new Matrix3d(quaternion);

        this.eye.mul(rotation);
        this.target.mul(rotation);
        this.up.mul(rotation);
    }

    /**
     * Tilts the camera about the center of the current view by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param axis the axis to tilt about
     * @param angle the angle to tilt
     */
    public void tilt(Vector3d axis, double angle) {
        // The pivot is the midpoint of eye and target, not the target itself.
        Vector3d center = Vector3d.getPooledInstance().set((this.eye.x + this.target.x) / 2.0,
                (this.eye.y + this.target.y) / 2.0,
                (this.eye.z + this.target.z) / 2.0);
        this.rotateAroundPoint(axis, center, angle);
        center.dispose();
    }

    /**
     * Rotates the camera around a given center <code>point</code> about the given <code>axis</code>
     * by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param axis the axis to rotate about
     * @param point the point to rotate around
     * @param angle the angle to rotate
     */
    public void rotateAroundPoint(Vector3d axis, Vector3d point, double angle) {
        // Translate to the pivot, rotate, then translate back. Doing the rotation alone would
        // pivot about the origin.
        this.eye.sub(point);
        this.eye.rotateRad(axis, angle);
        this.eye.add(point);

        this.target.sub(point);
        this.target.rotateRad(axis, angle);
        this.target.add(point);

        // Up is rebuilt from the new right and forward so it stays perpendicular to the rotated
        // view. getRight must run on the old up before up is replaced.
        this.up.set(this.getRight().crs(this.getForward()).nor());
    }

    /**
     * Rotates the camera to the right by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param angle the angle to rotate
     */
    public void rotateRight(double angle) {
        this.rotateHorizontal(angle);
    }

    /**
     * Rotates the camera to the left by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param angle the angle to rotate
     */
    public void rotateLeft(double angle) {
        this.rotateHorizontal(-angle);
    }

    /**
     * Rotates the camera horizontally by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param angle the angle to rotate
     */
    private void rotateHorizontal(double angle) {
        // Turning about the constrained axis keeps the horizon level relative to that axis. With
        // no constraint the camera spins about its own up.
        if (this.constrainedAxis != null) {
            this.rotate(this.constrainedAxis, angle);
        } else {
            this.rotate(this.up, angle);
        }
    }

    /**
     * Rotates the camera up by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param angle the angle to rotate
     */
    public void rotateUp(double angle) {
        this.rotateVertical(-angle);
    }

    /**
     * Rotates the camera down by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param angle the angle to rotate
     */
    public void rotateDown(double angle) {
        this.rotateVertical(angle);
    }

    /**
     * Rotates the camera vertically by the given <code>angle</code>.
     *
     * The <code>angle</code> is specified in radians.
     *
     * @param angle the angle to rotate
     */
    private void rotateVertical(double angle) {
        if (this.constrainedAxis != null) {
            // p is the unit direction from the origin to the eye.
            Vector3d p = Vector3d.getPooledInstance().set(this.eye).nor();

            // Near a pole, the tangent axis (constrained axis × p) shrinks toward zero. Moves
            // toward that pole therefore turn about the camera's right vector instead. A component
            // tolerance of 0.01 counts as "at the pole".
            if (!this.allowCrossingPoles) {
                boolean northParallel = p.epsilonEquals(this.constrainedAxis, 0.01);
                boolean southParallel = p.epsilonEquals(Vector3d.getPooledInstance().set(this.constrainedAxis).scl(-1.0).disposeAndReturn(), 0.01);

                if ((northParallel || southParallel) && (northParallel && angle < 0.0 || southParallel && angle > 0.0)) {
                    p.dispose();
                    this.rotate(this.getRight(), angle);
                    return;
                }
            }

            Vector3d constrainedUnit = Vector3d.getPooledInstance().set(this.constrainedAxis).nor();
            double dot = p.dot(constrainedUnit);
            double angleToAxis = MathUtilsD.acos(MathUtilsD.clamp(dot, -1.0, 1.0));
            // Positive angles stop 0.0001 rad short of the axis. For example, with the eye 0.5236
            // rad from the axis, a request of 1.0 becomes 0.5235.
            if (!this.allowCrossingPoles && angle > 0.0 && angle > angleToAxis) {
                angle = angleToAxis - 0.0001;
            }

            // The same limit applies toward the opposite pole for negative angles.
            dot = p.dot(Vector3d.getPooledInstance().set(constrainedUnit).scl(-1.0).disposeAndReturn());
            angleToAxis = MathUtilsD.acos(MathUtilsD.clamp(dot, -1.0, 1.0));
            if (!this.allowCrossingPoles && angle < 0.0 && -angle > angleToAxis) {
                angle = -angleToAxis + 0.0001;
            }

            // The tangent is perpendicular to the plane through the axis and the eye, so turning
            // about it moves the eye along that meridian.
            Vector3d tangent = Vector3d.getPooledInstance().set(constrainedUnit).crs(p);
            this.rotate(tangent, angle);
            p.dispose();
            constrainedUnit.dispose();
            tangent.dispose();
        } else {
            // With no constraint, vertical rotation is a plain pitch about right.
            this.rotate(this.getRight(), angle);
        }
    }

    /**
     * @return the field of view in the x direction
     */
    public double getFieldOfViewX() {
        return this.perspectiveFrustum.getFieldOfViewX();
    }

    /**
     * @return the field of view in the y direction
     */
    public double getFieldOfViewY() {
        return this.perspectiveFrustum.getFieldOfViewY();
    }

    /**
     * @return the aspect ratio for the view frustum
     */
    public double getAspectRatio() {
        return this.perspectiveFrustum.getAspectRatio();
    }

    /**
     * @return the distance to the near frustum plane for perspective view
     */
    public double getPerspectiveNear() {
        return this.perspectiveFrustum.getPerspectiveNear();
    }

    /**
     * @return the distance to the far frustum plane for perspective view
     */
    public double getPerspectiveFar() {
        return this.perspectiveFrustum.getPerspectiveFar();
    }

    /**
     * @return the distance to the near frustum plane for orthographic view
     */
    public double getOrthographicNear() {
        return this.orthographicNear;
    }

    /**
     * Sets the distance to the near frustum plane for orthographic view to the given near value.
     *
     * @param orthographicNear the near plane for orthographic view
     */
    public void setOrthographicNear(double orthographicNear) {
        this.orthographicNear = orthographicNear;
    }

    /**
     * @return the distance to the far frustum plane for orthographic view
     */
    public double getOrthographicFar() {
        return orthographicFar;
    }

    /**
     * Sets the distance to the far frustum plane for orthographic view to the given far value.
     *
     * @param orthographicFar the far plane for orthographic view
     */
    public void setOrthographicFar(double orthographicFar) {
        this.orthographicFar = orthographicFar;
    }

    /**
     * @return the left bound for orthographic view
     */
    public double getOrthographicLeft() {
        return orthographicLeft;
    }

    /**
     * Sets the left bound for orthographic view to the given left value.
     *
     * @param orthographicLeft the left bound for orthographic view
     */
    public void setOrthographicLeft(double orthographicLeft) {
        this.orthographicLeft = orthographicLeft;
    }

    /**
     * @return the right bound for orthographic view
     */
    public double getOrthographicRight() {
        return orthographicRight;
    }

    /**
     * Sets the right bound for orthographic view to the given right value.
     *
     * @param orthographicRight the right bound for orthographic view
     */
    public void setOrthographicRight(double orthographicRight) {
        this.orthographicRight = orthographicRight;
    }

    /**
     * @return the top bound for orthographic view
     */
    public double getOrthographicTop() {
        return orthographicTop;
    }

    /**
     * Sets the top bound for orthographic view to the given top value.
     *
     * @param orthographicTop the top bound for orthographic view
     */
    public void setOrthographicTop(double orthographicTop) {
        this.orthographicTop = orthographicTop;
    }

    /**
     * @return the bottom bound for orthographic view
     */
    public double getOrthographicBottom() {
        return orthographicBottom;
    }

    /**
     * Sets the bottom bound for orthographic view to the given bottom value.
     *
     * @param orthographicBottom the bottom bound for orthographic view
     */
    public void setOrthographicBottom(double orthographicBottom) {
        this.orthographicBottom = orthographicBottom;
    }

    /**
     * @return the axis for camera lookup along the polar axis
     */
    public Vector3d getConstrainedAxis() {
        return this.constrainedAxis;
    }

    /**
     * Sets the axis for camera lookup along the polar axis to the given axis.
     *
     * @param constrainedAxis the axis for polar lookup
     */
    public void setConstrainedAxis(Vector3d constrainedAxis) {
        // The axis is stored by reference, not copied. Null disables the constraint: horizontal
        // turns then use up, and vertical turns use right with no pole clamping.
        this.constrainedAxis = constrainedAxis;
    }

    /**
     * Moves the camera to the target point and zooms to view the target of the given radius.
     *
     * @param radius the radius of the target point
     */
    public void zoomToTarget(double radius) {

        // The eye stays on its current line from the target, so eye and target must differ for a
        // direction to exist.
        Vector3d toEye = Vector3d.getPooledInstance().set(eye).sub(target).nor();
        // The distance makes a sphere of this radius touch the narrower half-angle. For example, a
        // 30° field gives sin 15° ≈ 0.2588, so radius 100 puts the eye about 386.4 from the
        // target.
        double sin = Math.sin(Math.min(getFieldOfViewX(), getFieldOfViewY()) * 0.5);
        double distance = radius / sin;
        eye.set(Vector3d.getPooledInstance().set(target).add(toEye.scl(distance)).disposeAndReturn());
        toEye.dispose();
    }

    /**
     * Force updating perspective near and far
     */
    public void updatePerspectiveNearAndFar() {
        // The flag is consumed by the next computePerspectiveNearAndFar call.
        this.updateNearAndFar = true;
    }

    /**
     * Compute perspective near and far
     *
     * @param sceneAttributes list of scene feature attributes
     * @return true if perspectiveFrustum was updated
     */
    public boolean computePerspectiveNearAndFar(List<SceneAttributes> sceneAttributes) {
        // Bounds are recomputed only when requested or when some layer forces it.
        if (!this.updateNearAndFar) {
            for (SceneAttributes attributes : sceneAttributes) {
                if (attributes.isForceFrustumUpdate()) {
                    this.updateNearAndFar = true;
                    break;
                }
            }
        }

        if (!this.updateNearAndFar) {
            return false;
        }

        // The flag is cleared up front, so one request causes exactly one recompute.
        this.updateNearAndFar = false;

        double near = Double.MAX_VALUE;
        double far = -Double.MAX_VALUE;
        boolean foundBoundingSphere = false;

        for (SceneAttributes attributes : sceneAttributes) {
            List<Sphere> boundingSpheres = attributes.getBoundingSpheres();

            if (boundingSpheres == null || boundingSpheres.isEmpty()) {
                continue;
            }

            foundBoundingSphere = true;

            for (Sphere sphere : boundingSpheres) {
                Vector3d toCenter = Vector3d.getPooledInstance().set(sphere.getCenter()).sub(this.eye);
                double mag = toCenter.len();

                double _near = mag - sphere.getRadius();

                // Spheres that contain the eye or reach within 1 unit of it are not used for near,
                // so near cannot reach zero or go negative. They still count toward far.
                if (_near >= 1.0) {
                    near = Math.min(near, _near);
                }

                far = Math.max(far, mag + sphere.getRadius());

                toCenter.dispose();
            }
        }

        if (foundBoundingSphere) {
            // If there is an object in the scene
            if (near == Double.MAX_VALUE) {
                // If every sphere was that close, near falls back to 10.
                near = 10.0;
            }

            // This caps near at MIN_PERSPECTIVE_NEAR. A nearest sphere 5000 away still gives 10,
            // while one 3 away gives 3.
            near = Math.min(near, PerspectiveFrustum.MIN_PERSPECTIVE_NEAR);
            // Far is limited to MAX_PERSPECTIVE_FAR and is never below near.
            far = Math.max(Math.min(far, PerspectiveFrustum.MAX_PERSPECTIVE_FAR), near);

            // Only near and far are stored here. Bounds and planes change on the frustum's next
            // update().
            if (this.perspectiveFrustum.getPerspectiveNear() != near ||
                    this.perspectiveFrustum.getPerspectiveFar() != far) {
                this.perspectiveFrustum.setPerspectiveNear(near);
                this.perspectiveFrustum.setPerspectiveFar(far);
            }
        }

        // Returns true whenever a recompute ran, even when no sphere was found or nothing changed.
        return true;
    }

    /**
     * Converts the window coordinates to a ray from the eye through the screen pixel.
     *
     * @param winX the x position of the window coordinate
     * @param winY the y position of the window coordinate
     * @param fixedStep whether to use a fixed step rotation
     * @return a ray from the eye through the screen pixel
     */
    public Ray3d getPerspectiveRayFromWindowCoordinates(double winX, double winY, boolean fixedStep) {
        double tanPhi = MathUtilsD.tan(this.perspectiveFrustum.getFieldOfViewY() * 0.5);
        double tanTheta = this.perspectiveFrustum.getAspectRatio() * tanPhi;
        double near = this.perspectiveFrustum.getPerspectiveNear();

        // Window coordinates map to -1..1, and y is flipped because window y grows downward. For
        // example, at 800×600, winX 200 gives -0.5 and winY 150 gives 0.5.
        double x = (2.0 / this.viewport.getWidth()) * winX - 1.0;
        double y = (2.0 / this.viewport.getHeight()) * (this.viewport.getHeight() - winY) - 1.0;

        Vector3d direction;
        if (fixedStep) {
            // In fixed-step mode the base direction points from the eye to the origin. It is
            // turned π/4 about the right field as last set by getRight, not about forward.
            Vector3d step = Vector3d.getPooledInstance().set(0.0, 0.0, 0.0).sub(eye);
            step.rotateRad(right, Math.PI / 4.0).nor();
            direction = Vector3d.getPooledInstance().set(this.eye).add(step.scl(near));
        } else {
            direction = Vector3d.getPooledInstance().set(this.eye).add(this.getForward().scl(near));
        }

        // These offsets place the pixel on the near plane: half-width is near·tanθ and half-height
        // is near·tanφ.
        Vector3d xDir = Vector3d.getPooledInstance().set(this.getRight()).scl(x * near * tanTheta);
        Vector3d yDir = Vector3d.getPooledInstance().set(this.up).scl(y * near * tanPhi);

        // Subtracting the eye turns the near-plane point into a unit direction.
        direction.add(xDir).add(yDir).sub(this.eye).nor();
        xDir.dispose();
        yDir.dispose();

        Ray3d ray = new Ray3d(this.eye, direction);
        direction.dispose();

        return ray;
    }

    /**
     * Gets the point on an ellipsoid from the window coordinates.
     *
     * @param winX the x coordinate of the window coordinate
     * @param winY the y coordinate of the window coordinate
     * @param ellipsoid the ellipsoid to intersect with
     * @return position on the given ellipsoid corresponding to the window coordinate
     */
    public Vector3d getPointOnEllipsoid(double winX, double winY, Ellipsoid ellipsoid) {
        return this.getPointOnEllipsoid(winX, winY, false, ellipsoid);
    }

    /**
     * Gets the point on an ellipsoid from the window coordinates.
     *
     * @param winX the x coordinate of the window coordinate
     * @param winY the y coordinate of the window coordinate
     * @param fixedStep whether to use a fixed step rotation
     * @param ellipsoid the ellipsoid to intersect with
     * @return position on the given ellipsoid corresponding to the window coordinate
     */
    public Vector3d getPointOnEllipsoid(double winX, double winY, boolean fixedStep, Ellipsoid ellipsoid) {
        Ray3d ray = this.getPerspectiveRayFromWindowCoordinates(winX, winY, fixedStep);
        double[] intersections = ellipsoid.getIntersections(ray);

        // Returns null when the ray misses.
        if (intersections.length == 0) {
            ray.dispose();
            return null;
        }

        double scalar = intersections[0];
        // A negative first distance lies behind the eye, so the second hit is used instead. With
        // no second hit the result is null.
        if (scalar < 0.0) {
            if (intersections.length > 1) {
                scalar = intersections[1];
            } else {
                ray.dispose();
                return null;
            }
        }

        Vector3d pt = ray.getPoint(scalar);
        ray.dispose();

        return pt;
    }

    /**
     * Gets the pixel size given the bounding sphere.
     *
     * @param boundingSphere the bounding sphere
     * @return the pixel size
     */
    public double getPixelSize(Sphere boundingSphere) {
        double distance = this.distanceToBoundingSphere(boundingSphere);
        Vector2d pixelSize = this.perspectiveFrustum.getPixelDimensions(distance);

        // Returns the larger of pixel width and height at the sphere's depth.
        return Math.max(pixelSize.x, pixelSize.y);
    }

    /**
     * Gets the distance to the given bounding sphere.
     *
     * @param sphere the bounding sphere to compute distance to
     * @return the distance to the sphere
     */
    public double distanceToBoundingSphere(Sphere sphere) {
        Vector3d toCenter = Vector3d.getPooledInstance().set(this.eye).sub(sphere.getCenter());
        // Reads the forward field as last left by getForward. It is normalized here, so any
        // earlier scaling does not matter.
        Vector3d normForward = Vector3d.getPooledInstance().set(this.forward).nor();
        Vector3d proj = Vector3d.getPooledInstance().set(normForward);
        proj.scl(toCenter.dot(normForward));

        // This is depth along the view axis minus the radius, not straight-line distance. The
        // projection's length is unsigned, and overlap clamps to 0.
        return Math.max(0.0, proj.magnitude() - sphere.getRadius());
    }

    /**
     * Gets the camera's distance from the surface.
     *
     * @return the distance from the surface
     */
    public double distanceFromSurface(){
        // The surface point is the one under the eye on the globe. A tiny sphere there makes the
        // result its view-axis depth.
        Geodetic2d latLon = Context.getInstance().getGlobe().toGeodetic2d(this.eye);
        Vector3d geodeticSurfacePoint = Context.getInstance().getGlobe().toVector3d(latLon);
        return this.distanceToBoundingSphere(new Sphere(geodeticSurfacePoint,0.01));
    }

    /**
     * @param worldCoords the position to check for visibility
     * @param boundingSphereRadius the bounding sphere radius to check for visibility
     * @return whether the given world coordinates are visibile
     */
    public boolean canSeeObject(Vector3d worldCoords, double boundingSphereRadius){
        Sphere boundingSphere = new Sphere(worldCoords,boundingSphereRadius);
        return this.canSeeObject(boundingSphere);
    }

    /**
     * @param object bounding sphere representing the object
     * @return whether the object represented by the bounding sphere is visable
     */
    public boolean canSeeObject(Sphere object){
        // A null object counts as not visible.
        if(object==null){
            return false;
        }
        // The frustum test comes first, so the globe ray is only cast for objects not fully
        // outside.
        BoundingVolumeIntersection intersection = this.perspectiveFrustum.getCullingVolume().computeIntersection(object);
        if(intersection==BoundingVolumeIntersection.OUTSIDE){
            return false;
        }else{
          Vector3d direction = new Vector3d(object.getCenter().x-this.getEye().x,object.getCenter().y-this.getEye().y, object.getCenter().z-this.getEye().z);
          direction.normalize();   
          Ray3d ray = new Ray3d(this.getEye(), direction); 
          double[] intersections = Context.getInstance().getGlobe().getIntersections(ray);
          // The globe hides the object only if it is hit more than 1.0 before the object
          double distanceToFeature = this.getEye().dst(object.getCenter()) - object.getRadius();;
          // Example: an object 1000 away with radius 50 gives 950. A globe hit at 949.5 leaves it
          // visible, but a hit at 900 hides it.
          if(intersections.length > 0 && (intersections[0]+1.0)<distanceToFeature){
              return false;    
          }
       }
        return true;
    }

}

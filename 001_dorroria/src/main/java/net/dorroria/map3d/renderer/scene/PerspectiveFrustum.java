package net.dorroria.map3d.renderer.scene;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * View Frustum for Perspective view
 */
public class PerspectiveFrustum {

    /**
     * These are static and not final, so they are shared by every frustum. Camera clamps computed
     * near and far against them.
     */
    static double MIN_PERSPECTIVE_NEAR = 10.0;
    static double MAX_PERSPECTIVE_FAR = 500000000.0;
    /**
     * Scales the error denominator for all frustums. A change takes effect on each frustum's next
     * update.
     */
    public static double SSE_DENOM_MULTIPLIER = 1.0;

    private Camera camera;
    private double fieldOfViewY;
    private double aspectRatio;
    private double top;
    private double bottom;
    private double left;
    private double right;
    private double near;
    private double far;
    private double screenSpaceErrorDenom;

    private CullingVolume cullingVolume;

    public PerspectiveFrustum(Camera camera) {
        this.camera = camera;
        // π/6 is 30° vertically.
        this.fieldOfViewY = Math.PI / 6.0;
        this.aspectRatio = 1.0;
        this.near = PerspectiveFrustum.MIN_PERSPECTIVE_NEAR;
        this.far = PerspectiveFrustum.MAX_PERSPECTIVE_FAR;
        this.cullingVolume = new CullingVolume();

        this.update();
    }

    void update() {
        // The top half-extent gets 0.1 added and the right gets 0.1 subtracted. For example, near
        // 10 and 30° give top ≈ 2.779, and aspect 1.5 then gives right ≈ 4.069.
        this.top = this.near * MathUtilsD.tan(0.5 * this.fieldOfViewY) + 0.1;
        this.bottom = -this.top;

        this.right = this.aspectRatio * this.top - 0.1;
        this.left = -this.right;

        this.update(this.top, this.bottom, this.left, this.right);
    }

    public void update(double _top, double _bottom, double _left, double _right) {
        this.top = _top;
        this.bottom = _bottom;
        this.left = _left;
        this.right = _right;

        // For a 30° field this is about 0.5359 times the multiplier.
        this.screenSpaceErrorDenom = 2.0 * MathUtilsD.tan(0.5 * this.fieldOfViewY) * PerspectiveFrustum.SSE_DENOM_MULTIPLIER;

        Plane[] planes = this.cullingVolume.planes;

        Vector3d position = this.camera.getEye();
        Vector3d direction = this.camera.getForward();
        Vector3d up = this.camera.getUp();
        Vector3d right = Vector3d.getPooledInstance().set(direction).crs(up);

        Vector3d nearCenter = Vector3d.getPooledInstance().set(direction).scl(this.near).add(position);
        Vector3d farCenter = Vector3d.getPooledInstance().set(direction).scl(this.far).add(position);

        // Left Plane.
        Vector3d normal = Vector3d.getPooledInstance().set(right).scl(this.left).add(nearCenter).sub(position).crs(up).nor();

        // Planes are created once and then updated in place, so references held to them stay valid
        // across updates.
        if (planes[0] == null) {
            planes[0] = new Plane(new Vector3d(), 0.0);
        }
        planes[0].normal.x = normal.x;
        planes[0].normal.y = normal.y;
        planes[0].normal.z = normal.z;
        // Each side plane passes through the eye.
        planes[0].d = -normal.dot(position);

        // Right Plane.
        normal.set(right).scl(this.right).add(nearCenter).sub(position);
        // The cross order is reversed from the left plane so this normal also faces into the
        // frustum. All six normals point inward.
        normal.set(Vector3d.getPooledInstance().set(up).disposeAndReturn().crs(normal).nor());

        if (planes[1] == null) {
            planes[1] = new Plane(new Vector3d(), 0.0);
        }
        planes[1].normal.x = normal.x;
        planes[1].normal.y = normal.y;
        planes[1].normal.z = normal.z;
        planes[1].d = -normal.dot(position);

        // Bottom Plane.
        normal.set(up).scl(this.bottom).add(nearCenter).sub(position);
        normal.set(Vector3d.getPooledInstance().set(right).disposeAndReturn().crs(normal).nor());

        if (planes[2] == null) {
            planes[2] = new Plane(new Vector3d(), 0.0);
        }
        planes[2].normal.x = normal.x;
        planes[2].normal.y = normal.y;
        planes[2].normal.z = normal.z;
        planes[2].d = -normal.dot(position);

        // Top Plane.
        normal.set(up).scl(this.top).add(nearCenter).sub(position).crs(right).nor();

        if (planes[3] == null) {
            planes[3] = new Plane(new Vector3d(), 0.0);
        }
        planes[3].normal.x = normal.x;
        planes[3].normal.y = normal.y;
        planes[3].normal.z = normal.z;
        planes[3].d = -normal.dot(position);

        // Near Plane.
        if (planes[4] == null) {
            planes[4] = new Plane(new Vector3d(), 0.0);
        }

        planes[4].normal.x = direction.x;
        planes[4].normal.y = direction.y;
        planes[4].normal.z = direction.z;
        // The near plane passes through the point near units ahead of the eye.
        planes[4].d = -direction.dot(nearCenter);

        // Far Plane.
        if (planes[5] == null) {
            planes[5] = new Plane(new Vector3d(), 0.0);
        }

        // The far normal is reversed so it faces back toward the eye, into the frustum.
        Vector3d _direction = Vector3d.getPooledInstance().set(direction).scl(-1.0);
        planes[5].normal.x = _direction.x;
        planes[5].normal.y = _direction.y;
        planes[5].normal.z = _direction.z;
        planes[5].d = -_direction.dot(farCenter);

        right.dispose();
        nearCenter.dispose();
        farCenter.dispose();
        normal.dispose();
        _direction.dispose();
    }

    /**
     * @return the field of view in the x direction
     */
    public double getFieldOfViewX() {
        // For example, aspect 1.5 with a 30° vertical field gives 2·atan(0.4019) ≈ 43.8°.
        return 2.0 * MathUtilsD.atan(this.aspectRatio * MathUtilsD.tan(this.fieldOfViewY * 0.5));
    }

    /**
     * @return the field of view in the y direction
     */
    public double getFieldOfViewY() {
        return this.fieldOfViewY;
    }

    /**
     * Sets the field of view in the y direction to the given fovy.
     *
     * @param fovy the field of view in the y direction
     */
    public void setFieldOfViewY(double fovy) {
        // Setters only store the value. Bounds, planes and the error denominator change on the
        // next update().
        this.fieldOfViewY = fovy;
    }

    /**
     * Get a vector of screen pixel dimension at the specified distance from the eye
     *
     * @param distanceFromEye distance from eye
     * @return vector of screen pixel dimension at the specified distance from the eye
     */
    public Vector2d getPixelDimensions(double distanceFromEye) {
        // Calling update() here rebuilds every plane as a side effect, so top and right match the
        // current near.
        this.update();
        double pixelRatio = 1.0;
        double inverseNear = 1.0 / this.near;
        double tanTheta = this.top * inverseNear;
        // Screen size comes from Gdx.graphics, not the camera viewport. For example, top/near
        // 0.2779 at distance 1000 on a 600-pixel height gives about 0.926 per pixel.
        double pixelHeight = ((2.0 * pixelRatio) * distanceFromEye * tanTheta) / Gdx.graphics.getHeight();
        tanTheta = this.right * inverseNear;
        double pixelWidth = ((2.0 * pixelRatio) * distanceFromEye * tanTheta) / Gdx.graphics.getWidth();
        return new Vector2d(pixelWidth, pixelHeight);
    }

    /**
     * @return the aspect ratio for the view frustum
     */
    public double getAspectRatio() {
        return this.aspectRatio;
    }

    /**
     * Sets the aspect ratio to the given aspect ratio for the view frustum.
     *
     * @param aspectRatio the aspect ratio for the view frustum
     */
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * @return the distance to the near frustum plane for perspective view
     */
    public double getPerspectiveNear() {
        return this.near;
    }

    /**
     * Sets the distance to the near frustum plane for perspective view to the given perspectiveNear.
     *
     * @param perspectiveNear the near plane for perspective view
     */
    public void setPerspectiveNear(double perspectiveNear) {
        this.near = perspectiveNear;
    }

    /**
     * @return the distance to the far frustum plane for perspective view
     */
    public double getPerspectiveFar() {
        return this.far;
    }

    /**
     * Sets the distance to the far frustum plane for perspective view to the given perspectiveFar.
     *
     * @param perspectiveFar the far plane for perspctive view
     */
    public void setPerspectiveFar(double perspectiveFar) {
        this.far = perspectiveFar;
    }

    /**
     * @return the culling volume
     */
    CullingVolume getCullingVolume() {
        return cullingVolume;
    }

    /**
     * @return screen space error denominator
     */
    public double getScreenSpaceErrorDenom() {
        return screenSpaceErrorDenom;
    }

    /**
     * @return top
     */
    public double getTop() {
        return this.top;
    }

    /**
     * @return bottom
     */
    public double getBottom() {
        return this.bottom;
    }

    /**
     * @return left
     */
    public double getLeft() {
        return this.left;
    }

    /**
     * @return right
     */
    public double getRight() {
        return this.right;
    }
}

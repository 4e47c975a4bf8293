package net.dorroria.map3d.core.geometry;

import net.dorroria.map3d.core.math.Transforms;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * A simple implementation of a class that defines a plane tangent to an ellipsoid at
 * some point. A projection method is defined for projecting points onto the tangent plane.
 * 
 *
 */
public class EllipsoidalTangentPlane {
    private Ellipsoid ellipsoid;
    private Vector3d origin;
    private Plane plane;

    private Vector3d xAxis;
    private Vector3d yAxis;
    private Vector3d zAxis;

    /**
     * Constructs a tangent plane for a given ellipsoid and point.
     * 
     * @param ellipsoid
     *            the ellipsoid the plane is tangent to
     * @param origin
     *            the point of ellipsoid to the plane at
     */
    public EllipsoidalTangentPlane(Ellipsoid ellipsoid, Vector3d origin) {
        this(ellipsoid, origin, true);
    }

    /**
     * Constructs a tangent plane for a given ellipsoid and point.
     * 
     * @param ellipsoid
     *            the ellipsoid the plane is tangent to
     * @param origin
     *            the point of ellipsoid to the plane at
     */
    public EllipsoidalTangentPlane(Ellipsoid ellipsoid, Vector3d origin, boolean geodetic) {
        this.ellipsoid = ellipsoid;
        // this.origin holds the geodetic surface projection, while the frame and plane below are
        // built from the argument as given. The two match only when the argument already lies on
        // the surface.
        this.origin = ellipsoid.scaleToGeodeticSurface(origin);
        Matrix4d eastNorthUp = Transforms.getEastNorthUpToFixedFrame(origin, ellipsoid, geodetic);
        // Columns 0, 1 and 2 of the east-north-up frame become the x, y and z axes; zAxis is also
        // the plane normal.
        xAxis = eastNorthUp.getColumn3(0);
        yAxis = eastNorthUp.getColumn3(1);
        zAxis = eastNorthUp.getColumn3(2);
        plane = new Plane(zAxis, origin);
    }

    /**
     * Returns the ellipsoid the plane is tangent to.
     * 
     * @return the ellipsoid the plane is tangent to
     */
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Each setter replaces one field only; the plane and axes are not rebuilt.
     */
    public void setEllipsoid(Ellipsoid ellipsoid) {
        this.ellipsoid = ellipsoid;
    }

    /**
     * Returns the plane's origin, i.e. the ellipsoid point it is tangent to.
     * 
     * @return the plane's origin
     */
    public Vector3d getOrigin() {
        return origin;
    }

    public void setOrigin(Vector3d origin) {
        this.origin = origin;
    }

    /**
     * Returns the plane representing this tangent plane.
     * 
     * @return the plane representing this tangent plane
     */
    public Plane getPlane() {
        return plane;
    }

    public void setPlane(Plane plane) {
        this.plane = plane;
    }

    public Vector3d getxAxis() {
        return xAxis;
    }

    public void setxAxis(Vector3d xAxis) {
        this.xAxis = xAxis;
    }

    public Vector3d getyAxis() {
        return yAxis;
    }

    public void setyAxis(Vector3d yAxis) {
        this.yAxis = yAxis;
    }

    public Vector3d getzAxis() {
        return zAxis;
    }

    public void setzAxis(Vector3d zAxis) {
        this.zAxis = zAxis;
    }

    /**
     * Projects the given point onto the plane, placing the origin of the
     * plane's coordinate system at 0, 0. The point is cast along its own
     * normalized direction from the ellipsoid's center.
     * 
     * @param point
     *            the point to project
     * @return the projected point
     */
    public Vector2d projectOntoPlane(Vector3d point) {
        // The cast direction is the unit vector from the ellipsoid centre through the point.
        return projectOntoPlane(point, new Vector3d(point).nor());
    }

    /**
     * Projects the given point onto the plane along the normal to the plane.
     * 
     * @param point
     *            the point to project
     * @return the projected point
     */
    public Vector2d projectToNearestOnPlane(Vector3d point) {
        return projectOntoPlane(point, new Vector3d(plane.normal));
    }

    /**
     * Projects a point in the given direction onto the plane.
     * 
     * @param point
     *            the point to project
     * @param direction
     *            the direction to cast from the point
     * @return the projection of the point onto the plane
     */
    private Vector2d projectOntoPlane(Vector3d point, Vector3d direction) {
        Ray3d ray = new Ray3d(point, direction);
        Vector3d intersectionPt = plane.getIntersection(ray);

        // A ray pointing away from the plane misses, so it is retried reversed, which lets points
        // on either side project. The flip changes the ray's direction in place.
        if (intersectionPt == null) {
            ray.getDirection().scl(-1.0);
            intersectionPt = plane.getIntersection(ray);
        }

        ray.dispose();

        // Null when neither direction reaches the plane.
        if (intersectionPt == null) {
            return null;
        }

        Vector3d v = Vector3d.getPooledInstance().set(intersectionPt).sub(origin);
        // Plane coordinates are the offset from origin measured along xAxis and yAxis. The result
        // comes from the Vector2d pool.
        Vector2d v2d = Vector2d.getPooledInstance().set(xAxis.dot(v), yAxis.dot(v));
        v.dispose();
        return v2d;
    }
}

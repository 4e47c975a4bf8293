package net.dorroria.map3d.core.math.vectors;

/**
 * A plane in Hessian normal form: normal · p + d = 0, with a unit normal.
 */
public class Plane {
	public final Vector3d normal = new Vector3d();
	public double d;

	public Plane(Vector3d normal, double d) {
		this.normal.set(normal).nor();
		this.d = d;
	}

	/** The plane through point with the given normal. */
	public Plane(Vector3d normal, Vector3d point) {
		this.normal.set(normal).nor();
		this.d = -this.normal.dot(point);
	}

	public Vector3d getNormal() {
		return normal;
	}

	public double getD() {
		return d;
	}

	/** Signed distance of point from the plane, positive on the side the normal points to. */
	public double distance(Vector3d point) {
		return normal.dot(point) + d;
	}

	/**
	 * Returns a new point where ray meets this plane, or null if the ray is parallel to the plane or
	 * points away from it.
	 */
	public Vector3d getIntersection(Ray3d ray) {
		Vector3d origin = ray.getOrigin();
		Vector3d direction = ray.getDirection();
		double denominator = normal.dot(direction);
		if (Math.abs(denominator) < 1e-15)
			return null;
		double t = (-d - normal.dot(origin)) / denominator;
		if (t < 0)
			return null;
		return new Vector3d(direction).scl(t).add(origin);
	}
}

/*
 * Holds a ray as an origin and a direction, and getPoint returns origin + scalar × direction. The
 * two-argument constructor and both setters store pooled copies, not the caller's vectors, and
 * dispose releases both of them. The no-argument constructor leaves both fields null, so both
 * setters must be called before getPoint, toString, dispose or equals.
 */
package net.dorroria.map3d.core.math.vectors;

import net.dorroria.map3d.core.Disposable;

public class Ray3d implements Disposable {

	private Vector3d origin;
	private Vector3d direction;

	public Ray3d() {
	}

	public Ray3d(Vector3d origin, Vector3d direction) {
		this.origin = Vector3d.getPooledInstance().set(origin);
		this.direction = Vector3d.getPooledInstance().set(direction);
	}

	public Vector3d getOrigin() {
		return origin;
	}

	public void setOrigin(Vector3d origin) {
		this.origin = Vector3d.getPooledInstance().set(origin);
	}

	public Vector3d getDirection() {
		return direction;
	}

	public void setDirection(Vector3d direction) {
		this.direction = Vector3d.getPooledInstance().set(direction);
	}

	/**
	 * For example, origin (1,0,0), direction (0,2,0) and scalar 3 give (1,6,0). The scaled
	 * temporary goes through disposeAndReturn into add, and the caller receives a fresh pooled
	 * vector.
	 */
	public Vector3d getPoint(double scalar) {
		Vector3d scaledDirection = Vector3d.getPooledInstance().set(direction)
				.scl(scalar);
		return Vector3d.getPooledInstance().set(origin)
				.add(scaledDirection.<Vector3d> disposeAndReturn());
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Origin: ").append(origin.toString())
				.append("\n").append("Direction: ")
				.append(direction.toString()).toString();
	}

	@Override
	public void dispose() {
		origin.dispose();
		direction.dispose();
	}
	
	/**
	 * Requires the exact same class, so subclass instances never compare equal. Direction and
	 * origin are compared with Vector3d.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}

		Ray3d r = (Ray3d) o;
		return direction.equals(r.direction) && origin.equals(r.origin);
	}
}

/*
 * A bounding sphere given by a center and radius. Its distance and plane tests are the simplest of
 * the bounding volumes. A static builder fits a sphere around a list of points by running two
 * estimates and keeping the smaller.
 */
package net.dorroria.map3d.core.geometry;

import java.util.List;

import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.SceneState;

public class Sphere implements BoundingVolume {
	private Vector3d center;
	private double radius;

	public Sphere(Vector3d center, double radius) {
		this.center = center;
		this.radius = radius;
	}

	public static Sphere createSphereFromPoints(List<Vector3d> points) {
		if ((points == null) || points.isEmpty()) {
			// A null or empty list gives a zero-radius sphere whose center is the shared
			// Vector3d.Zero instance itself, not a copy.
			return new Sphere(Vector3d.Zero, 0);
		}

		// Find axis-aligned bounding box
		Vector3d first = points.get(0);
		Vector3d xMin = first, yMin = first, zMin = first;
		Vector3d xMax = first, yMax = first, zMax = first;
		// Keeps, for each axis, the point with the smallest and largest coordinate, starting from
		// the first point.
		for (Vector3d point : points) {
			double x = point.x, y = point.y, z = point.z;
			if (x < xMin.x) {
				xMin = point;
			}
			if (y < yMin.y) {
				yMin = point;
			}
			if (z < zMin.z) {
				zMin = point;
			}
			if (x > xMax.x) {
				xMax = point;
			}
			if (y > yMax.y) {
				yMax = point;
			}
			if (z > zMax.z) {
				zMax = point;
			}
		}

		Vector3d v = Vector3d.getPooledInstance();
		double xSpan = v.set(xMax).sub(xMin).len2();
		double ySpan = v.set(yMax).sub(yMin).len2();
		double zSpan = v.set(zMax).sub(zMin).len2();

		// Set points dia1 and dia2 to the maximally separated pair
		Vector3d diameter1 = xMin, diameter2 = xMax;
		double maxSpan = xSpan;
		if (ySpan > maxSpan) {
			maxSpan = ySpan;
			diameter1 = yMin;
			diameter2 = yMax;
		}
		if (zSpan > maxSpan) {
			maxSpan = zSpan;
			diameter1 = zMin;
			diameter2 = zMax;
		}

		// Calculate initial center and radius^2
		Vector3d ritterCenter = Vector3d.getPooledInstance().set((diameter1.x + diameter2.x) * 0.5,
				(diameter1.y + diameter2.y) * 0.5,
				(diameter1.z + diameter2.z) * 0.5);
		double radiusSquared = v.set(diameter2).sub(ritterCenter).len2();
		double ritterRadius = Math.sqrt(radiusSquared);

		// Alternative algorithm - pick midpoint between extents as initial center
		Vector3d naiveCenter = Vector3d.getPooledInstance().set(xMin.x, yMin.y, zMin.z).add(xMax.x, yMax.y, zMax.z).scl(0.5);

		// Loop over all points again and adjust center and radius^2 if needed
		try {
			double naiveRadius = 0;
			for (Vector3d point : points) {
				// for alternative
				double r = v.set(point).sub(naiveCenter).len();
				if (r > naiveRadius) {
					naiveRadius = r;
				}

				// for main algorithm, determine if point is outside the current sphere
				double oldCenterToPointSquared = v.set(point).sub(ritterCenter).len2();
				if (oldCenterToPointSquared > radiusSquared) {
					// Trying to extend the sphere to include any points outside of it
					double oldCenterToPoint = Math.sqrt(oldCenterToPointSquared);
					// When a point lies outside, the new radius is the average of the old radius
					// and the point's distance. The center moves toward the point by the
					// difference. For example, radius 1 and a point at 3 give radius 2 and a
					// 1-unit shift, which puts the point on the new surface.
					ritterRadius = (ritterRadius + oldCenterToPoint) * 0.5;
					radiusSquared = ritterRadius * ritterRadius;
					double oldToNew = oldCenterToPoint - ritterRadius;
					ritterCenter.x = (ritterRadius * ritterCenter.x + oldToNew * point.x) / oldCenterToPoint;
					ritterCenter.y = (ritterRadius * ritterCenter.y + oldToNew * point.y) / oldCenterToPoint;
					ritterCenter.z = (ritterRadius * ritterCenter.z + oldToNew * point.z) / oldCenterToPoint;
				}
			}

			v.dispose(); // return to pool

			// we use all of that work to just use the smallest enclosing sphere :)
			if (ritterRadius < naiveRadius) {
				return new Sphere(new Vector3d(ritterCenter), ritterRadius);
			}
			return new Sphere(new Vector3d(naiveCenter), naiveRadius);
		} finally {
			ritterCenter.dispose();
			naiveCenter.dispose();
		}
	}

	@Override
	public BoundingVolumeIntersection computeIntersectionWithPlane(Plane plane) {
		// The comparisons are strict. A center exactly one radius on the positive side counts as
		// INSIDE, and one exactly one radius on the negative side as INTERSECTING.
		double distToPlane = plane.normal.dot(center) + plane.d;
		if (distToPlane < -radius) {
			return BoundingVolumeIntersection.OUTSIDE;
		} else if (distToPlane < radius) {
			return BoundingVolumeIntersection.INTERSECTING;
		}
		return BoundingVolumeIntersection.INSIDE;
	}

	public Vector3d getCenter() {
		return center;
	}

	public void transformCenter(Matrix4d transform) {
		// Only the center is transformed; the radius is left unchanged.
		center = Matrix4d.multiplyByPoint(transform, center);
	}

	public double getRadius() {
		return radius;
	}

	@Override
	public String toString() {
		return "Center: " + center + ", radius: " + radius;
	}

	@Override
	public double computeDistanceToCamera(SceneState sceneState) {
		// Gives the distance from the eye to the sphere's surface, clamped to 0 when the eye is
		// inside.
		return Math.max(sceneState.getCamera().getEye().dst(center) - radius, 0);
	}

	@Override
	public Sphere getBoundingSphere() {
		return this;
	}

}

/*
 * Builds a box whose center is a world point and whose three axis vectors are scaled to the box's
 * half-extents, so an axis's length is its half-size. For a geodetic rectangle or region, sample
 * points along its edges are projected onto the ellipsoid tangent plane at the rectangle's center.
 * Their extents in that plane, plus a height range, become the box. Distance to the camera, plane
 * classification for culling and a cached bounding sphere are then derived from only the center
 * and the scaled axes.
 */
package net.dorroria.map3d.core.geometry;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.math.MathUtilsD;
import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

public class OrientedBoundingBox implements BoundingVolume {
	public Vector3d center;
	public Vector3d xAxis, yAxis, zAxis;

	private Sphere boundingSphere;

	public OrientedBoundingBox(Vector3d center, Vector3d xAxis, Vector3d yAxis, Vector3d zAxis) {
		this.center = center;
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		this.zAxis = zAxis;
	}

	public OrientedBoundingBox(GeodeticRectangle rect) {
		// A plain rectangle gets a box with 0 as both its minimum and maximum height.
		populateFromRectangle(rect, 0, 0);
	}

	public OrientedBoundingBox(GeodeticRegion region) {
		populateFromRectangle(region, region.minHeight, region.maxHeight);
	}

	private void populateFromRectangle(GeodeticRectangle rect, double minHeight, double maxHeight) {
		Ellipsoid ellipsoid = Context.getInstance().getGlobe();

		Geodetic2d tangentPointGeodetic = rect.getCenter();
		Vector3d tangentPoint = ellipsoid.toVector3d(tangentPointGeodetic);
		EllipsoidalTangentPlane tangentPlane = new EllipsoidalTangentPlane(ellipsoid, tangentPoint);
		Plane plane = tangentPlane.getPlane();

		// Get edge and corner points at maxHeight
		double lonC = tangentPointGeodetic.longitude;
		// When the rectangle spans the equator, the east and west middle samples are taken at
		// latitude 0. Parallels are widest on the equator, so the box reaches the rectangle's
		// widest east-west point and not just its central latitude.
		double latC = (rect.south < 0) && (rect.north > 0) ? 0 : tangentPointGeodetic.latitude;

		Geodetic3d pNW = new Geodetic3d(rect.north, rect.west, maxHeight);
		Geodetic3d pNC = new Geodetic3d(rect.north, lonC, maxHeight);
		Geodetic3d pNE = new Geodetic3d(rect.north, rect.east, maxHeight);
		Geodetic3d pCE = new Geodetic3d(latC, rect.east, maxHeight);
		Geodetic3d pSE = new Geodetic3d(rect.south, rect.east, maxHeight);
		Geodetic3d pSC = new Geodetic3d(rect.south, lonC, maxHeight);
		Geodetic3d pSW = new Geodetic3d(rect.south, rect.west, maxHeight);
		Geodetic3d pCW = new Geodetic3d(latC, rect.west, maxHeight);

		// get projections of these onto the tangent plane
		Vector2d projNW = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pNW));
		Vector2d projNC = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pNC));
		Vector2d projNE = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pNE));
		Vector2d projCE = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pCE));
		Vector2d projSE = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pSE));
		Vector2d projSC = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pSC));
		Vector2d projSW = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pSW));
		Vector2d projCW = tangentPlane.projectToNearestOnPlane(ellipsoid.toVector3d(pCW));

		// determine x/y extents in plane
		double minX = MathUtilsD.min(projNW.x, projCW.x, projSW.x);
		// Each bound reads only the three samples on its own side: minX from the west points, maxX
		// from the east points, minY from the south points and maxY from the north points.
		double maxX = MathUtilsD.max(projNE.x, projCE.x, projSE.x);
		double minY = MathUtilsD.min(projSE.y, projSC.y, projSW.y);
		double maxY = MathUtilsD.max(projNW.y, projNC.y, projNE.y);

		// get height extents from the perpendicular distances to the plane of the corners at minimum height
		pSW.height = minHeight;
		// The four corner objects are reused at minimum height. Each corner's distance from the
		// tangent plane gives minZ, since the corners curve furthest below the plane.
		pSE.height = minHeight;
		pNW.height = minHeight;
		pNE.height = minHeight;
		Vector3d cNW = ellipsoid.toVector3d(pNW), cNE = ellipsoid.toVector3d(pNE), cSE = ellipsoid.toVector3d(pSE), cSW = ellipsoid.toVector3d(pSW);
		double minZ = MathUtilsD.min(plane.distance(cNW), plane.distance(cNE), plane.distance(cSE), plane.distance(cSW));

		// populate OBB
		populateFromTangentPlaneExtents(tangentPlane, minX, maxX, minY, maxY, minZ, maxHeight);

		// The projections are only needed for the extents above, so they are disposed once those
		// have been read.
		projNW.dispose();
		projNC.dispose();
		projNE.dispose();
		projCE.dispose();
		projSE.dispose();
		projSC.dispose();
		projSW.dispose();
		projCW.dispose();
	}

	private void populateFromTangentPlaneExtents(EllipsoidalTangentPlane tangentPlane, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
		// copy axes
		xAxis = new Vector3d(tangentPlane.getxAxis());
		yAxis = new Vector3d(tangentPlane.getyAxis());
		zAxis = new Vector3d(tangentPlane.getzAxis());

		// box local center and extents
		Vector3d centerOffset = new Vector3d((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
		// Half-widths become the lengths of the scaled axes. For example, minX -3 and maxX 5 give
		// a local center x of 1 and a half-extent of 4.
		Vector3d scale = new Vector3d((maxX - minX) / 2.0, (maxY - minY) / 2.0, (maxZ - minZ) / 2.0);

		// convert local offset to world
		double x = xAxis.x * centerOffset.x + yAxis.x * centerOffset.y + zAxis.x * centerOffset.z;
		// This multiplies the local center offset by the matrix whose columns are the unit axes,
		// turning plane coordinates into a world-space offset from the tangent point.
		double y = xAxis.y * centerOffset.x + yAxis.y * centerOffset.y + zAxis.y * centerOffset.z;
		double z = xAxis.z * centerOffset.x + yAxis.z * centerOffset.y + zAxis.z * centerOffset.z;
		centerOffset.set(x, y, z);
		center = new Vector3d(tangentPlane.getOrigin()).add(centerOffset);

		// scale the axes
		xAxis.scl(scale.x);
		// After scaling, the axes are no longer unit length; every other method relies on their
		// lengths being the half-extents.
		yAxis.scl(scale.y);
		zAxis.scl(scale.z);
	}

	@Override
	public double computeDistanceToCamera(SceneState sceneState) {
		Camera camera = sceneState.getCamera();

		// Vector from box center to camera position (in world axes)
		Vector3d offset = new Vector3d(camera.getEye()).sub(center);

		// half-extents along each axis
		double xHalf = xAxis.len();
		// The half-extents are read back from the axis lengths, and the normalized copies below
		// give the box's local frame.
		double yHalf = yAxis.len();
		double zHalf = zAxis.len();

		// Normalized copies of the axes
		Vector3d x = new Vector3d(xAxis).nor();
		Vector3d y = new Vector3d(yAxis).nor();
		Vector3d z = new Vector3d(zAxis).nor();

		// Camera position in local coordinates
		// (basically: transform the offset into the box's local frame)
		Vector3d pPrime = new Vector3d(offset.dot(x), offset.dot(y), offset.dot(z));

		// Compute squared distance from the box surface
		double lenSquared = 0.0;

		if (pPrime.x < -xHalf) {
			// On each axis, only the part of the coordinate beyond the face adds to the distance.
			// For example, with xHalf 4 and pPrime.x 7 the excess is 3, adding 9. A camera inside
			// the box on all three axes gets 0.
			double d = pPrime.x + xHalf;
			lenSquared += d * d;
		} else if (pPrime.x > xHalf) {
			double d = pPrime.x - xHalf;
			lenSquared += d * d;
		}

		if (pPrime.y < -yHalf) {
			double d = pPrime.y + yHalf;
			lenSquared += d * d;
		} else if (pPrime.y > yHalf) {
			double d = pPrime.y - yHalf;
			lenSquared += d * d;
		}

		if (pPrime.z < -zHalf) {
			double d = pPrime.z + zHalf;
			lenSquared += d * d;
		} else if (pPrime.z > zHalf) {
			double d = pPrime.z - zHalf;
			lenSquared += d * d;
		}

		return Math.sqrt(lenSquared);
	}

	@Override
	public BoundingVolumeIntersection computeIntersectionWithPlane(Plane plane) {
		Vector3d norm = plane.getNormal();
		// Because the axes hold half-extents, the summed absolute dot products give how far the
		// box reaches along the plane normal. The box can sit no further than this from its center
		// in that direction.
		double radEffective = Math.abs(norm.x * xAxis.x + norm.y * xAxis.y + norm.z * xAxis.z)
				+ Math.abs(norm.x * yAxis.x + norm.y * yAxis.y + norm.z * yAxis.z)
				+ Math.abs(norm.x * zAxis.x + norm.y * zAxis.y + norm.z * zAxis.z);
		double distToPlane = norm.dot(center) + plane.getD();
		// The center's signed distance is compared with that reach, bounds included. For example,
		// with a reach of 10, -12 gives OUTSIDE, 10 gives INSIDE and 3 gives INTERSECTING.
		if (distToPlane <= -radEffective) {
			return BoundingVolumeIntersection.OUTSIDE;
		} else if (distToPlane >= radEffective) {
			return BoundingVolumeIntersection.INSIDE;
		}
		return BoundingVolumeIntersection.INTERSECTING;
	}

	@Override
	public Sphere getBoundingSphere() {
		// Computed on first use and cached. Later changes to the public center or axis fields do
		// not update it, and the sphere shares the center vector by reference.
		if (boundingSphere == null) {
			// radius is the half-diagonal of the box
			boundingSphere = new Sphere(center, new Vector3d(xAxis).add(yAxis).add(zAxis).len());
		}
		return boundingSphere;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Center: ").append(center);
		sb.append(", X-Axis: ").append(xAxis);
		sb.append(", Y-Axis: ").append(yAxis);
		sb.append(", Z-Axis: ").append(zAxis);
		return sb.toString();
	}
}

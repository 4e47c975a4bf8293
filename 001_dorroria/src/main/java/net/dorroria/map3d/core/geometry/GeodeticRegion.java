package net.dorroria.map3d.core.geometry;

import net.dorroria.map3d.context.Context;
import net.dorroria.map3d.core.math.vectors.Plane;
import net.dorroria.map3d.core.math.vectors.Ray3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

/**
 * Volume between minHeight and maxHeight over a geodetic rectangle. Camera distance uses four
 * outward side planes plus the top height. Plane tests and the bounding sphere come from an
 * oriented box built once, at construction.
 */
public class GeodeticRegion extends GeodeticRectangle implements BoundingVolume {

	// All in m with respect to the globe (this is not height above terrain)
	public double minHeight, maxHeight;

	// vectors to faces
	private Vector3d southwestCartesian, northeastCartesian;
	private Vector3d westNormal, southNormal, eastNormal, northNormal;

	// Internal bounding volumes
	private OrientedBoundingBox orientedBbox;

	public GeodeticRegion(double west, double south, double east, double north, double minHeight, double maxHeight) {
		super(west, south, east, north);
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
		// Must run after the heights are assigned, because the oriented box reads minHeight and
		// maxHeight from this region.
		computeInternalObjects();
	}

	private void computeInternalObjects() {
		Ellipsoid globe = Context.getInstance().getGlobe();

		// Cartesian points in corners
		southwestCartesian = globe.toVector3d(getSouthwest());
		northeastCartesian = globe.toVector3d(getNortheast());

		// west and east normals are constant, at a constant longitude
		Vector3d westMidpoint = globe.toVector3d(new Geodetic2d((south + north) / 2.0, west));
		// Both side normals point outward. Midpoint × Z heads toward decreasing longitude, and Z ×
		// midpoint toward increasing longitude.
		westNormal = new Vector3d(westMidpoint).crs(Vector3d.Z).nor();
		Vector3d eastMidpoint = globe.toVector3d(new Geodetic2d((south + north) / 2.0, east));
		eastNormal = new Vector3d(Vector3d.Z).crs(eastMidpoint).nor();

		// south and north normal vary across the face - they are in a plane offset to the south / north
		Vector3d westVec = new Vector3d(westMidpoint).sub(eastMidpoint);
		Vector3d eastWestNormal = new Vector3d(westVec).nor();
		Vector3d southSurfaceNormal;
		// West and south distances are both measured from southwestCartesian, so that point is
		// moved onto the west plane along a line through the south-edge centre.
		if (south > 0) { // plane is offset to south
			Vector3d southCenter = globe.toVector3d(new Geodetic2d(south, (west + east) / 2.0));
			Ray3d ray = new Ray3d(southCenter, eastWestNormal);
			Plane westPlane = new Plane(westNormal, southwestCartesian);
			southwestCartesian = westPlane.getIntersection(ray);
			ray.dispose();
			southSurfaceNormal = globe.getGeodeticSurfaceNormal(southCenter);
		} else {
			// if southern hemisphere, just use corner
			southSurfaceNormal = globe.getGeodeticSurfaceNormal(getSoutheast());
		}
		// Surface normal × westward chord points south, so the south normal faces out of the
		// region.
		southNormal = new Vector3d(southSurfaceNormal).crs(westVec).nor();

		Vector3d northSurfaceNormal;
		// Mirror of the south case: northeastCartesian is moved onto the east plane so both east
		// and north distances can be measured from it.
		if (north < 0) { // plane is offset to north
			Vector3d northCenter = globe.toVector3d(new Geodetic2d(north, (west + east) / 2.0));
			Ray3d ray = new Ray3d(northCenter, new Vector3d(eastWestNormal).scl(-1));
			Plane eastPlane = new Plane(eastNormal, northeastCartesian);
			northeastCartesian = eastPlane.getIntersection(ray);
			ray.dispose();
			northSurfaceNormal = globe.getGeodeticSurfaceNormal(northCenter);
		} else {
			// if northern hemisphere, just use corner
			northSurfaceNormal = globe.getGeodeticSurfaceNormal(getNorthwest());
		}
		northNormal = new Vector3d(westVec).crs(northSurfaceNormal).nor();

		// create bounding volumes
		orientedBbox = new OrientedBoundingBox(this);
	}

	@Override
	public double computeDistanceToCamera(SceneState sceneState) {
		Camera camera = sceneState.getCamera();
		Geodetic3d g3d = sceneState.getCameraGeodetic3d();
		double dstSquared = 0;
		if (!contains(g3d)) { // if the camera is inside the horizontal extents, horizontal distance is zero
			Vector3d fromSouthwest = new Vector3d(camera.getEye()).sub(southwestCartesian);
			double distToWestPlane = fromSouthwest.dot(westNormal);
			double distToSouthPlane = fromSouthwest.dot(southNormal);
			Vector3d fromNortheast = new Vector3d(camera.getEye()).sub(northeastCartesian);
			double distToEastPlane = fromNortheast.dot(eastNormal);
			double distToNorthPlane = fromNortheast.dot(northNormal);
			// Only the side the camera lies beyond counts. The else-if keeps the opposite plane of
			// the same pair from adding to the distance.
			if (distToWestPlane > 0) {
				dstSquared += distToWestPlane * distToWestPlane;
			} else if (distToEastPlane > 0) {
				dstSquared += distToEastPlane * distToEastPlane;
			}
			if (distToSouthPlane > 0) {
				dstSquared += distToSouthPlane * distToSouthPlane;
			} else if (distToNorthPlane > 0) {
				dstSquared += distToNorthPlane * distToNorthPlane;
			}
		}
		// Only being above the top adds distance; a camera below minHeight adds nothing here.
		double distFromTop = g3d.getHeight() - maxHeight;
		if (distFromTop > 0) {
			dstSquared += distFromTop * distFromTop;
		}
		// Example: 300 m beyond the west plane and 400 m above maxHeight gives 500.
		return Math.sqrt(dstSquared);
	}

	@Override
	public BoundingVolumeIntersection computeIntersectionWithPlane(Plane plane) {
		return orientedBbox.computeIntersectionWithPlane(plane);
	}

	@Override
	public Sphere getBoundingSphere() {
		return orientedBbox.getBoundingSphere();
	}

}

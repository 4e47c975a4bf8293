/*
 * Builds double-precision transforms between an ellipsoid-fixed frame and local frames, and
 * projects world points to window pixels. getEastNorthUpToFixedFrame and
 * headingPitchRollQuaternion go through getLocalToFixedFrameTransformation, which picks three axis
 * vectors plus the origin and packs them into a 4x4 matrix. headingPitchRollToFixedFrame then
 * multiplies that frame by a rotation built from heading, pitch and roll.
 * convertWorldCoordinatesToPixels applies the view and perspective matrices, then
 * clipToGLWindowCoordinates divides by w and maps the result onto the current window. The static
 * scratch vectors vec1 to vec3 and vecArray are shared by every call of
 * getLocalToFixedFrameTransformation, and each call overwrites them.
 */
package net.dorroria.map3d.core.math;

import com.badlogic.gdx.Gdx;

import net.dorroria.map3d.core.geometry.Ellipsoid;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector2d;
import net.dorroria.map3d.core.math.vectors.Vector3d;
import net.dorroria.map3d.core.math.vectors.Vector4d;
import net.dorroria.map3d.renderer.scene.Camera;
import net.dorroria.map3d.renderer.scene.SceneState;

public class Transforms {

	/**
	 * These values index both polarVectors and vecArray, and they are what callers pass as axis1
	 * to axis3.
	 */
	private static final int WEST = 0;
	private static final int EAST = 1;
	private static final int NORTH = 2;
	private static final int SOUTH = 3;
	private static final int UP = 4;
	private static final int DOWN = 5;

	private static final Vector3d vec1 = new Vector3d();
	private static final Vector3d vec2 = new Vector3d();
	private static final Vector3d vec3 = new Vector3d();
	private static final Vector3d[] vecArray = new Vector3d[] { new Vector3d(),
			new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d(),
			new Vector3d() };
	/**
	 * Fixed axes for origins on the z axis, where east cannot be derived from x and y. Their order
	 * must match the index constants above.
	 */
	private static final Vector3d[] polarVectors = new Vector3d[] {
			// WEST, EAST, NORTH, SOUTH, UP, DOWN
			new Vector3d().set(0, -1, 0), new Vector3d().set(0, +1, 0),
			new Vector3d().set(-1, 0, 0), new Vector3d().set(+1, 0, 0),
			new Vector3d().set(0, 0, +1), new Vector3d().set(0, 0, -1) };

	/**
	 * The getters below return these shared instances directly, not copies.
	 */
	private static final Matrix4d Y_UP_TO_Z_UP = new Matrix4d(new double[] {
			1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1 });
	private static final Matrix4d Z_UP_TO_Y_UP = new Matrix4d(new double[] {
			1, 0, 0, 0, 0, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1 });

	private static final Matrix4d X_UP_TO_Z_UP = new Matrix4d(new double[] {
			0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 1 });
	private static final Matrix4d Z_UP_TO_X_UP = new Matrix4d(new double[] {
			0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1 });

	private static final Matrix4d X_UP_TO_Y_UP = new Matrix4d(new double[] {
			0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
	private static final Matrix4d Y_UP_TO_X_UP = new Matrix4d(new double[] {
			0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });

	public static Matrix4d getEastNorthUpToFixedFrame(Vector3d origin,
			Ellipsoid ellipsoid) {
		return getEastNorthUpToFixedFrame(origin, ellipsoid, true);
	}

	public static Matrix4d getEastNorthUpToFixedFrame(Vector3d origin,
			Ellipsoid ellipsoid, boolean geodetic) {
		return getLocalToFixedFrameTransformation(origin, ellipsoid, EAST,
				NORTH, UP, geodetic);
	}

	private static Matrix4d getLocalToFixedFrameTransformation(Vector3d origin,
			Ellipsoid ellipsoid, int axis1, int axis2, int axis3,
			boolean geodetic) {

		// On the z axis, (-y, x, 0) would have zero length. The sign of z flips the
		// north/south/up/down axes so that they point the right way at either pole. For example,
		// when z < 0, NORTH (-1,0,0) becomes (1,0,0). If z is exactly 0, the sign is 0 and every
		// axis other than east or west becomes the zero vector.
		if (MathUtilsD.isEqual(origin.x, 0.0, 1e-14)
				&& MathUtilsD.isEqual(origin.y, 0.0, 1e-14)) {

			int sign = MathUtilsD.sign(origin.z);
			vec1.set(polarVectors[axis1]);
			if (axis1 != EAST && axis1 != WEST) {
				vec1.scl(sign);
			}

			vec2.set(polarVectors[axis2]);
			if (axis2 != EAST && axis2 != WEST) {
				vec2.scl(sign);
			}

			vec3.set(polarVectors[axis3]);
			if (axis3 != EAST && axis3 != WEST) {
				vec3.scl(sign);
			}
		} else {
			// Up is the surface normal, either geodetic or centric. East is horizontal and
			// perpendicular to the radial xy direction, and north is up × east. For example,
			// origin (1,0,0) with up (1,0,0) gives east (0,1,0) and north (0,0,1).
			vecArray[UP]
					.set(geodetic ? ellipsoid.getGeodeticSurfaceNormal(origin)
							: ellipsoid.getCentricSurfaceNormal(origin));
			vecArray[EAST].set(-origin.y, origin.x, 0).nor();
			vecArray[NORTH].set(vecArray[UP]).crs(vecArray[EAST]);
			vecArray[DOWN].set(vecArray[UP]).scl(-1);
			vecArray[WEST].set(vecArray[EAST]).scl(-1);
			vecArray[SOUTH].set(vecArray[NORTH]).scl(-1);

			vec1.set(vecArray[axis1]);
			vec2.set(vecArray[axis2]);
			vec3.set(vecArray[axis3]);
		}

		// The three chosen axes and then the origin are written as four consecutive entries each:
		// w is 0 for the axes and 1 for the origin translation.
		return new Matrix4d(new double[] { vec1.x, vec1.y, vec1.z, 0, vec2.x,
				vec2.y, vec2.z, 0, vec3.x, vec3.y, vec3.z, 0, origin.x,
				origin.y, origin.z, 1 });
	}

	/**
	 * Always uses WGS84 geodetic normals, then keeps only the 3x3 rotation part before converting
	 * to a quaternion.
	 */
	public static Quaternion headingPitchRollQuaternion(Vector3d origin,
			Vector3d headingPitchRoll) {
		Matrix4d transform = headingPitchRollToFixedFrame(origin,
				headingPitchRoll,
				getEastNorthUpToFixedFrame(origin, Ellipsoid.WGS84));
		Matrix3d rotationMatrix = transform.asMatrix3d();

		Quaternion result = new Quaternion();
		result.setFromMatrix(rotationMatrix);
		return result;
	}

	public static Matrix4d headingPitchRollToFixedFrame(Vector3d origin,
			Vector3d headingPitchRoll, Matrix4d fixedFrameTransform) {
		Quaternion hprQuaternion = Quaternion
				.fromHeadingPitchRoll(headingPitchRoll);
		Matrix4d hprMatrix = new Matrix4d();
		hprMatrix.set(Vector3d.getPooledInstance(), hprQuaternion,
				Vector3d.getPooledInstance().set(1, 1, 1));

		// The passed fixedFrameTransform is changed in place and returned, so the caller's matrix
		// is overwritten.
		Matrix4d result = fixedFrameTransform;
		result.mul(hprMatrix);

		return result;
	}

	public static Vector2d convertWorldCoordinatesToPixels(Vector3d position,
			SceneState scene) {
		// w = 1 makes the view matrix's translation apply. The view matrix is multiplied in before
		// the perspective matrix.
		Vector4d actualPosition = new Vector4d(position.x, position.y,
				position.z, 1.0);
		actualPosition.mul(scene.getViewMatrix());
		actualPosition.mul(scene.getPerspectiveMatrix());

		return Transforms.clipToGLWindowCoordinates(actualPosition,
				scene.getCamera());
	}

	public static Vector2d clipToGLWindowCoordinates(Vector4d position,
			Camera camera) {

		Vector3d temp = Vector3d.getPooledInstance().set(position.x, position.y,
				position.z);
		// Perspective divide. A w of 0 makes the components infinite or NaN.
		temp.scl(1.0 / position.w);

		// The viewport covers the whole window, using sizes read on each call, with depth mapped
		// over the camera's near/far range. Only x and y are returned.
		Matrix4d viewportTransform = Matrix4d.computeViewportTransformation(0,
				0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(),
				camera.getPerspectiveNear(), camera.getPerspectiveFar());

		temp = Matrix4d.multiplyByPoint(viewportTransform, temp);
		return new Vector2d(temp.x, temp.y);
	}

	public static Matrix4d getYUpToZUp() {
		return Y_UP_TO_Z_UP;
	}

	public static Matrix4d getZUpToYUp() {
		return Z_UP_TO_Y_UP;
	}

	public static Matrix4d getXUpToZUp() {
		return X_UP_TO_Z_UP;
	}

	public static Matrix4d getZUpToXUp() {
		return Z_UP_TO_X_UP;
	}

	public static Matrix4d getXUpToYUp() {
		return X_UP_TO_Y_UP;
	}

	public static Matrix4d getYUpToXUp() {
		return Y_UP_TO_X_UP;
	}
}

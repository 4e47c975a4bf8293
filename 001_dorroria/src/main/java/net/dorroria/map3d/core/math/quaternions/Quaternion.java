/*
 * Rotation quaternion built from an axis and angle, from a rotation matrix or from heading, pitch
 * and roll, and written back out as a column-major 4x4 matrix. Every setter changes this instance
 * and returns it, so calls chain. The private mul also works in place, and fromHeadingPitchRoll
 * relies on that to fold three fresh quaternions into one.
 */
package net.dorroria.map3d.core.math.quaternions;

import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * Double-precision rotation quaternion (libGDX Quaternion semantics).
 */
public class Quaternion {
	/**
	 * x, y and z hold the vector part and w the scalar part; a rotation by θ about unit axis n is
	 * (n·sin(θ/2), cos(θ/2)).
	 */
	public double x, y, z, w;

	/** The identity rotation. */
	public Quaternion() {
		w = 1;
	}

	/**
	 * Stores the values as given; nothing normalizes them, and toMatrix yields a pure rotation
	 * only for unit length.
	 */
	public Quaternion(double x, double y, double z, double w) {
		set(x, y, z, w);
	}

	/** The rotation about axis by the given angle in degrees. */
	public Quaternion(Vector3d axis, double degrees) {
		// The axis need not be unit length, and a zero axis gives the identity, because
		// setFromAxisRad divides by its length.
		setFromAxisRad(axis.x, axis.y, axis.z, Math.toRadians(degrees));
	}

	private Quaternion set(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	private Quaternion setFromAxisRad(double ax, double ay, double az, double radians) {
		double d = Vector3d.len(ax, ay, az);
		if (d == 0)
			return set(0, 0, 0, 1);
		// Dividing the sine by the length normalizes the axis in the same step; for example, axis
		// (0,0,2) at 180° gives d = 2 and s = 1/2, so the result is (0, 0, 1, cos 90° ≈ 0).
		double s = Math.sin(radians / 2) / d;
		return set(ax * s, ay * s, az * s, Math.cos(radians / 2));
	}

	/** this = this · q */
	private Quaternion mul(Quaternion q) {
		// Hamilton product with this on the left; all four results are computed from the old
		// fields before set writes any of them.
		return set(w * q.x + x * q.w + y * q.z - z * q.y, w * q.y + y * q.w + z * q.x - x * q.z,
				w * q.z + z * q.w + x * q.y - y * q.x, w * q.w - x * q.x - y * q.y - z * q.z);
	}

	/**
	 * For a unit quaternion this is the inverse rotation; it changes this instance rather than
	 * returning a copy.
	 */
	public Quaternion conjugate() {
		x = -x;
		y = -y;
		z = -z;
		return this;
	}

	public Quaternion setFromMatrix(Matrix3d matrix) {
		return setFromMatrix(false, matrix);
	}

	/** Sets this to the rotation of the matrix; normalizeAxes removes a scale first. */
	public Quaternion setFromMatrix(boolean normalizeAxes, Matrix3d matrix) {
		double[] m = matrix.val;
		double xx = m[0], xy = m[3], xz = m[6], yx = m[1], yy = m[4], yz = m[7], zx = m[2], zy = m[5], zz = m[8];
		if (normalizeAxes) {
			double lx = 1 / Vector3d.len(xx, xy, xz), ly = 1 / Vector3d.len(yx, yy, yz), lz = 1 / Vector3d.len(zx, zy, zz);
			xx *= lx;
			xy *= lx;
			xz *= lx;
			yx *= ly;
			yy *= ly;
			yz *= ly;
			zx *= lz;
			zy *= lz;
			zz *= lz;
		}
		// The branch avoids dividing by a small s: a non-negative trace lets w lead, otherwise the
		// largest diagonal term does. For the identity, t = 3, s = 2 and w = 1, then s = 0.25 and
		// x = y = z = 0. A 180° turn about X has diagonal (1, -1, -1) and t = -1, so the xx branch
		// gives s = 2, x = 1 and the rest 0.
		double t = xx + yy + zz;
		if (t >= 0) {
			double s = Math.sqrt(t + 1);
			w = 0.5 * s;
			s = 0.5 / s;
			x = (zy - yz) * s;
			y = (xz - zx) * s;
			z = (yx - xy) * s;
		} else if (xx > yy && xx > zz) {
			double s = Math.sqrt(1.0 + xx - yy - zz);
			x = s * 0.5;
			s = 0.5 / s;
			y = (yx + xy) * s;
			z = (xz + zx) * s;
			w = (zy - yz) * s;
		} else if (yy > zz) {
			double s = Math.sqrt(1.0 + yy - xx - zz);
			y = s * 0.5;
			s = 0.5 / s;
			x = (yx + xy) * s;
			z = (zy + yz) * s;
			w = (xz - zx) * s;
		} else {
			double s = Math.sqrt(1.0 + zz - xx - yy);
			z = s * 0.5;
			s = 0.5 / s;
			x = (xz + zx) * s;
			y = (zy + yz) * s;
			w = (yx - xy) * s;
		}
		return this;
	}

	/** Writes the rotation as a column-major 4x4 matrix. */
	public void toMatrix(double[] matrix) {
		// Index 4 is row 0, column 1 in column-major order; the last row and column are those of a
		// rotation without translation.
		double xx = x * x, xy = x * y, xz = x * z, xw = x * w;
		double yy = y * y, yz = y * z, yw = y * w, zz = z * z, zw = z * w;
		matrix[0] = 1 - 2 * (yy + zz);
		matrix[4] = 2 * (xy - zw);
		matrix[8] = 2 * (xz + yw);
		matrix[12] = 0;
		matrix[1] = 2 * (xy + zw);
		matrix[5] = 1 - 2 * (xx + zz);
		matrix[9] = 2 * (yz - xw);
		matrix[13] = 0;
		matrix[2] = 2 * (xz - yw);
		matrix[6] = 2 * (yz + xw);
		matrix[10] = 1 - 2 * (xx + yy);
		matrix[14] = 0;
		matrix[3] = 0;
		matrix[7] = 0;
		matrix[11] = 0;
		matrix[15] = 1;
	}

	/**
	 * Rotation of a heading (x), pitch (y) and roll (z) in radians, as Cesium defines them: heading
	 * about -Z, pitch about -Y, roll about X, applied roll first.
	 */
	public static Quaternion fromHeadingPitchRoll(Vector3d headingPitchRoll) {
		Quaternion roll = new Quaternion().setFromAxisRad(1, 0, 0, headingPitchRoll.z);
		Quaternion pitch = new Quaternion().setFromAxisRad(0, 1, 0, -headingPitchRoll.y);
		Quaternion heading = new Quaternion().setFromAxisRad(0, 0, 1, -headingPitchRoll.x);
		// pitch.mul(roll) turns pitch into pitch·roll, and heading then takes the whole product,
		// so roll acts first on a vector; the pitch instance is left changed.
		return heading.mul(pitch.mul(roll));
	}

	@Override
	public String toString() {
		return "[" + x + "|" + y + "|" + z + "|" + w + "]";
	}
}

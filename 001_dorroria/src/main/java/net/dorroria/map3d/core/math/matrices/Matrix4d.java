/*
 * Holds 4x4 affine and projection transforms in double precision. Constructors and set methods
 * build a matrix from parts, and mul, translate and rotate compose onto it in place. inv, the
 * look-at setter and the projection setters produce camera matrices, and the getters pull
 * rotation, translation and scale back out. Nearly every method changes val directly, so a shared
 * instance must be copied before it is modified.
 */
package net.dorroria.map3d.core.math.matrices;

import java.util.Arrays;

import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * Double-precision 4x4 matrix (libGDX Matrix4 semantics), column-major: val[column * 4 + row], so
 * the translation is at 12, 13, 14. In-place operations return this.
 */
public class Matrix4d {
	/**
	 * Each Mrc name gives the val index of row r, column c. For example, M03 = 12 is row 0, column
	 * 3, the x translation.
	 */
	private static final int M00 = 0, M01 = 4, M02 = 8, M03 = 12;
	private static final int M10 = 1, M11 = 5, M12 = 9, M13 = 13;
	private static final int M20 = 2, M21 = 6, M22 = 10, M23 = 14;
	private static final int M30 = 3, M31 = 7, M32 = 11, M33 = 15;

	/**
	 * Any in-place call on this instance changes it for every user, so only read it or copy it
	 * first.
	 */
	public static final Matrix4d IDENTITY = new Matrix4d();

	public final double[] val = new double[16];

	public Matrix4d() {
		idt();
	}

	/**
	 * Takes the first 16 entries in column-major order; a shorter array throws.
	 */
	public Matrix4d(double[] values) {
		System.arraycopy(values, 0, val, 0, 16);
	}

	public Matrix4d(Matrix4d m) {
		set(m);
	}

	public Matrix4d(Vector3d translation, Quaternion rotation, Vector3d scale) {
		set(translation, rotation, scale);
	}

	public Matrix4d idt() {
		Arrays.fill(val, 0);
		val[M00] = val[M11] = val[M22] = val[M33] = 1;
		return this;
	}

	public Matrix4d set(Matrix4d m) {
		System.arraycopy(m.val, 0, val, 0, 16);
		return this;
	}

	/** Sets this to translation · rotation · scale. */
	public Matrix4d set(Vector3d t, Quaternion r, Vector3d s) {
		// The components are doubled so that, for example, xx = 2x², which matches the 1 -
		// 2(y²+z²) rotation form. Each column is then scaled by its s component, which gives
		// T·R·S.
		double xs = r.x * 2, ys = r.y * 2, zs = r.z * 2;
		double wx = r.w * xs, wy = r.w * ys, wz = r.w * zs;
		double xx = r.x * xs, xy = r.x * ys, xz = r.x * zs;
		double yy = r.y * ys, yz = r.y * zs, zz = r.z * zs;
		val[M00] = s.x * (1.0 - (yy + zz));
		val[M01] = s.y * (xy - wz);
		val[M02] = s.z * (xz + wy);
		val[M03] = t.x;
		val[M10] = s.x * (xy + wz);
		val[M11] = s.y * (1.0 - (xx + zz));
		val[M12] = s.z * (yz - wx);
		val[M13] = t.y;
		val[M20] = s.x * (xz - wy);
		val[M21] = s.y * (yz + wx);
		val[M22] = s.z * (1.0 - (xx + yy));
		val[M23] = t.z;
		// Resets the bottom row so the result stays affine whatever was stored before.
		val[M30] = val[M31] = val[M32] = 0;
		val[M33] = 1;
		return this;
	}

	/** Sets the rows of the rotation part to the three axes and the translation to pos. */
	public Matrix4d set(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis, Vector3d pos) {
		// The axes go in as rows. With orthonormal axes this is the inverse of the rotation whose
		// columns are those axes. pos is written unchanged, not rotated.
		val[M00] = xAxis.x;
		val[M01] = xAxis.y;
		val[M02] = xAxis.z;
		val[M10] = yAxis.x;
		val[M11] = yAxis.y;
		val[M12] = yAxis.z;
		val[M20] = zAxis.x;
		val[M21] = zAxis.y;
		val[M22] = zAxis.z;
		val[M03] = pos.x;
		val[M13] = pos.y;
		val[M23] = pos.z;
		val[M30] = val[M31] = val[M32] = 0;
		val[M33] = 1;
		return this;
	}

	/**
	 * Computes a·b in column-major order into a scratch array, then copies it out, so out may be a
	 * or b, as both public mul forms require.
	 */
	private static void mul(double[] a, double[] b, double[] out) {
		double[] r = new double[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1] + a[8 + row] * b[c * 4 + 2]
						+ a[12 + row] * b[c * 4 + 3];
		System.arraycopy(r, 0, out, 0, 16);
	}

	/** this = this · m */
	public Matrix4d mul(Matrix4d m) {
		mul(val, m.val, val);
		return this;
	}

	/** this = m · this */
	public Matrix4d mulLeft(Matrix4d m) {
		mul(m.val, val, val);
		return this;
	}

	/** this = this · T(x, y, z) */
	public Matrix4d translate(double x, double y, double z) {
		// Adds the matrix applied to (x,y,z,0) to the fourth column, which equals
		// right-multiplying by a translation without a full product. For example, the identity
		// followed by translate(1,2,3) has translation (1,2,3).
		val[M03] += val[M00] * x + val[M01] * y + val[M02] * z;
		val[M13] += val[M10] * x + val[M11] * y + val[M12] * z;
		val[M23] += val[M20] * x + val[M21] * y + val[M22] * z;
		val[M33] += val[M30] * x + val[M31] * y + val[M32] * z;
		return this;
	}

	/** this = this · T(translation) */
	public Matrix4d mulByTranslation(Vector3d translation) {
		return translate(translation.x, translation.y, translation.z);
	}

	/** this = this · R(rotation) */
	public Matrix4d rotate(Quaternion rotation) {
		// The quaternion writes its matrix into r, which is then right-multiplied, so the rotation
		// applies before the existing transform.
		double[] r = new double[16];
		rotation.toMatrix(r);
		mul(val, r, val);
		return this;
	}

	public Matrix4d setTranslation(Vector3d t) {
		return setTranslation(t.x, t.y, t.z);
	}

	/**
	 * Overwrites only the translation column; rotation, scale and the bottom row are kept.
	 */
	public Matrix4d setTranslation(double x, double y, double z) {
		val[M03] = x;
		val[M13] = y;
		val[M23] = z;
		return this;
	}

	public Matrix4d inv() {
		double[] m = val;
		double[] inv = new double[16];
		// Each inv entry is a signed 3x3 minor, together forming the adjugate. It is divided by
		// the determinant below.
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14]
				+ m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14]
				- m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13]
				+ m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13]
				- m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14]
				- m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14]
				+ m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13]
				- m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13]
				+ m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14]
				+ m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14]
				- m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13]
				+ m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13]
				- m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10]
				- m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10]
				+ m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9]
				- m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9]
				+ m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		// Determinant from the first column and the cofactors just computed. Exactly zero throws
		// before val is touched. A nearly singular matrix still divides and can give huge entries.
		double det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		if (det == 0)
			throw new RuntimeException("non-invertible matrix");
		for (int i = 0; i < 16; i++)
			val[i] = inv[i] / det;
		return this;
	}

	/** View matrix looking from eye at center. */
	public Matrix4d setToLookAt(Vector3d eye, Vector3d center, Vector3d up) {
		// Forward, right and true up, in that order. right = forward × up, so an up vector
		// parallel to the view direction gives a zero cross product and no valid basis.
		Vector3d vez = new Vector3d(center).sub(eye).nor();
		Vector3d vex = new Vector3d(vez).crs(up).nor();
		Vector3d vey = new Vector3d(vex).crs(vez).nor();
		idt();
		val[M00] = vex.x;
		val[M01] = vex.y;
		val[M02] = vex.z;
		val[M10] = vey.x;
		val[M11] = vey.y;
		val[M12] = vey.z;
		// Forward is stored negated, so the camera looks down its own -z axis.
		val[M20] = -vez.x;
		val[M21] = -vez.y;
		val[M22] = -vez.z;
		// Right-multiplying by T(-eye) moves the eye to the origin before the rotation applies.
		return translate(-eye.x, -eye.y, -eye.z);
	}

	public Matrix4d setToOrtho(double left, double right, double bottom, double top, double near, double far) {
		idt();
		// Maps left..right and bottom..top onto -1..1, and near..far onto -1..1 with z flipped.
		// For example, left 0 and right 800 give scale 2/800 and offset -1.
		val[M00] = 2 / (right - left);
		val[M11] = 2 / (top - bottom);
		val[M22] = -2 / (far - near);
		val[M03] = -(right + left) / (right - left);
		val[M13] = -(top + bottom) / (top - bottom);
		val[M23] = -(far + near) / (far - near);
		return this;
	}

	public Matrix4d setToOrtho2D(int x, int y, int width, int height) {
		// Depth runs from 0 to 1. For example, (0,0,800,600) maps pixel x 800 to +1 and pixel y
		// 600 to +1.
		return setToOrtho(x, x + width, y, y + height, 0, 1);
	}

	/** Perspective projection; fovY in radians. */
	public Matrix4d setToProjectionRad(double near, double far, double fovY, double aspectRatio) {
		idt();
		// Cotangent of half the vertical field of view. For example, fovY π/2 gives fd 1, so M00
		// becomes 1/aspectRatio.
		double fd = 1.0 / Math.tan(fovY / 2.0);
		val[M00] = fd / aspectRatio;
		val[M11] = fd;
		val[M22] = (far + near) / (near - far);
		// Copies -z into w, so the divide by w after projection shrinks distant points. M33 is 0
		// to match.
		val[M32] = -1;
		val[M23] = (2 * far * near) / (near - far);
		val[M33] = 0;
		return this;
	}

	public Quaternion getRotation(Quaternion rotation) {
		return getRotation(rotation, false);
	}

	public Quaternion getRotation(Quaternion rotation, boolean normalizeAxes) {
		// Only the upper-left 3x3 reaches the quaternion; the translation is dropped.
		return rotation.setFromMatrix(normalizeAxes, asMatrix3d());
	}

	/** Writes the upper-left 3x3 part into m. */
	public Matrix3d getRotation(Matrix3d m) {
		// Copies column by column, taking entries 0-2, 4-6 and 8-10 and skipping each column's
		// fourth row.
		double[] r = m.val;
		r[0] = val[0];
		r[1] = val[1];
		r[2] = val[2];
		r[3] = val[4];
		r[4] = val[5];
		r[5] = val[6];
		r[6] = val[8];
		r[7] = val[9];
		r[8] = val[10];
		return m;
	}

	public Matrix3d asMatrix3d() {
		return getRotation(new Matrix3d());
	}

	public Vector3d getTranslation(Vector3d position) {
		return position.set(val[M03], val[M13], val[M23]);
	}

	/** Lengths of the three columns of the rotation-scale part. */
	public Vector3d getScale(Vector3d scale) {
		// Column lengths equal the scale only when the columns are orthogonal, as in T·R·S. A
		// sheared matrix gives other values, and a negative scale comes back positive.
		return scale.set(Vector3d.len(val[0], val[1], val[2]), Vector3d.len(val[4], val[5], val[6]),
				Vector3d.len(val[8], val[9], val[10]));
	}

	/** Returns a new vector of the first three entries of the given column (0..3). */
	public Vector3d getColumn3(int column) {
		return new Vector3d(val[column * 4], val[column * 4 + 1], val[column * 4 + 2]);
	}

	/** Returns a new vector: matrix applied to the point (w = 1). */
	public static Vector3d multiplyByPoint(Matrix4d matrix, Vector3d point) {
		return new Vector3d(point).mul(matrix);
	}

	/**
	 * Returns a new matrix a · b for affine transformations (bottom rows 0, 0, 0, 1).
	 */
	public static Matrix4d multiplyTransformation(Matrix4d a, Matrix4d b) {
		// Copies a first, so neither argument changes. The full 4x4 product is still computed.
		return new Matrix4d(a).mul(b);
	}

	/** Maps normalized device coordinates to window coordinates and depth range. */
	public static Matrix4d computeViewportTransformation(int x, int y, int width, int height, double near,
			double far) {
		// The half extents stretch -1..1 onto the window and depth range. For example, x 0 and
		// width 800 map -1 to 0 and +1 to 800, and depth 0..1 maps -1 to 0.
		double halfWidth = width * 0.5, halfHeight = height * 0.5, halfDepth = (far - near) * 0.5;
		Matrix4d m = new Matrix4d();
		m.val[M00] = halfWidth;
		m.val[M11] = halfHeight;
		m.val[M22] = halfDepth;
		m.val[M03] = x + halfWidth;
		m.val[M13] = y + halfHeight;
		m.val[M23] = near + halfDepth;
		return m;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		// Arrays.equals compares the doubles by bit pattern, so NaN equals NaN but 0.0 and -0.0
		// differ. The hash code follows the same rule.
		return Arrays.equals(val, ((Matrix4d) obj).val);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(val);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints one row per line, stepping by 4 across the column-major array.
		for (int row = 0; row < 4; row++)
			sb.append('[').append(val[row]).append('|').append(val[4 + row]).append('|').append(val[8 + row])
					.append('|').append(val[12 + row]).append("]\n");
		return sb.toString();
	}
}

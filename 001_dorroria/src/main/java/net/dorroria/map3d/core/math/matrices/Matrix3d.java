/*
 * Small 3x3 matrix used for rotations. It starts as the identity or is built from a quaternion.
 * Its columns can be filled from vectors, and it can be transposed or premultiplied in place.
 */
package net.dorroria.map3d.core.math.matrices;

import net.dorroria.map3d.core.math.quaternions.Quaternion;
import net.dorroria.map3d.core.math.vectors.Vector3d;

/**
 * Double-precision 3x3 matrix, column-major: val[column * 3 + row]. In-place operations return
 * this.
 */
public class Matrix3d {
	public final double[] val = new double[9];

	/** The identity matrix. */
	public Matrix3d() {
		// The off-diagonal entries are already 0 from array initialization.
		val[0] = val[4] = val[8] = 1;
	}

	/** The rotation matrix of the quaternion. */
	public Matrix3d(Quaternion q) {
		// Standard quaternion-to-matrix form. It assumes q has unit length, since it never divides
		// by the norm. For example, (0,0,0,1) gives the identity.
		double xx = q.x * q.x, xy = q.x * q.y, xz = q.x * q.z, xw = q.x * q.w;
		double yy = q.y * q.y, yz = q.y * q.z, yw = q.y * q.w, zz = q.z * q.z, zw = q.z * q.w;
		val[0] = 1 - 2 * (yy + zz);
		val[3] = 2 * (xy - zw);
		val[6] = 2 * (xz + yw);
		val[1] = 2 * (xy + zw);
		val[4] = 1 - 2 * (xx + zz);
		val[7] = 2 * (yz - xw);
		val[2] = 2 * (xz - yw);
		val[5] = 2 * (yz + xw);
		val[8] = 1 - 2 * (xx + yy);
	}

	/** this = m · this */
	public Matrix3d mulLeft(Matrix3d m) {
		// Products go to a scratch array first, because every entry of this is still read while
		// the others are computed. Writing into val directly would corrupt later terms.
		double[] a = m.val, b = val, r = new double[9];
		for (int c = 0; c < 3; c++)
			for (int row = 0; row < 3; row++)
				r[c * 3 + row] = a[row] * b[c * 3] + a[3 + row] * b[c * 3 + 1] + a[6 + row] * b[c * 3 + 2];
		System.arraycopy(r, 0, val, 0, 9);
		return this;
	}

	public Matrix3d setColumn(Vector3d v, int column) {
		val[column * 3] = v.x;
		val[column * 3 + 1] = v.y;
		val[column * 3 + 2] = v.z;
		return this;
	}

	/**
	 * Swaps the three off-diagonal pairs. For a pure rotation the result is its inverse.
	 */
	public Matrix3d transpose() {
		double t = val[1];
		val[1] = val[3];
		val[3] = t;
		t = val[2];
		val[2] = val[6];
		val[6] = t;
		t = val[5];
		val[5] = val[7];
		val[7] = t;
		return this;
	}
}

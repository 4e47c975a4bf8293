/*
 * Double-precision 4D vector for homogeneous coordinates, whose set, mul and scl write into the
 * receiver and return it.
 */
package net.dorroria.map3d.core.math.vectors;

import net.dorroria.map3d.core.math.matrices.Matrix4d;

/**
 * Double-precision 4D vector; in-place operations return this.
 */
public class Vector4d {
	public double x, y, z, w;

	public Vector4d() {
	}

	public Vector4d(double x, double y, double z, double w) {
		set(x, y, z, w);
	}

	public Vector4d(double[] values) {
		this(values[0], values[1], values[2], values[3]);
	}

	public Vector4d set(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	/** this = m · this (m column-major). */
	public Vector4d mul(Matrix4d m) {
		double[] l = m.val;
		// All four outputs read the old fields before set; w = 1 carries the translation in
		// entries 12 to 14, w = 0 drops it, and no division by w follows.
		return set(x * l[0] + y * l[4] + z * l[8] + w * l[12], x * l[1] + y * l[5] + z * l[9] + w * l[13],
				x * l[2] + y * l[6] + z * l[10] + w * l[14], x * l[3] + y * l[7] + z * l[11] + w * l[15]);
	}

	public Vector4d scl(double s) {
		return set(x * s, y * s, z * s, w * s);
	}

	public double dot(Vector4d v) {
		return x * v.x + y * v.y + z * v.z + w * v.w;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + "," + w + ")";
	}
}

/*
 * Double-precision 3D vector whose instance operations mostly write the result into the receiver
 * and return it, so calls chain, while cross, maximumByComponent and minimumByComponent return new
 * vectors. Scratch vectors come from a per-thread pool held in a holder class that loads on first
 * use. getPooledInstance takes one cleared to zero, and dispose returns it to the pool of
 * whichever thread calls dispose. A pooled vector therefore should not be used after its dispose.
 */
package net.dorroria.map3d.core.math.vectors;

import net.dorroria.map3d.core.Disposable;
import net.dorroria.map3d.core.math.matrices.Matrix3d;
import net.dorroria.map3d.core.math.matrices.Matrix4d;
import net.dorroria.map3d.util.ScratchPool;
import net.dorroria.map3d.util.threads.ThreadLocal;
import net.dorroria.map3d.util.threads.ThreadLocalFactory;

/**
 * Double-precision 3D vector (libGDX Vector3 semantics: in-place operations return this), with a
 * per-thread pool of scratch instances.
 */
public class Vector3d implements Disposable {
	/**
	 * Shared instances: an in-place method called on one of them changes it for every user, so
	 * copy it first, as in new Vector3d(Z).scl(2).
	 */
	public static final Vector3d X = new Vector3d(1, 0, 0);
	public static final Vector3d Y = new Vector3d(0, 1, 0);
	public static final Vector3d Z = new Vector3d(0, 0, 1);
	public static final Vector3d Zero = new Vector3d(0, 0, 0);

	/** Per-thread pools, created on first use so ThreadLocalFactory.IMPL can be set first. */
	private static class Pool {
		static final ThreadLocal<ScratchPool<Vector3d>> POOL = ThreadLocalFactory.getInstance()
				.createThreadLocal(() -> new ScratchPool<Vector3d>(1000, Vector3d::new));
	}

	public double x, y, z;

	public Vector3d() {
	}

	public Vector3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3d(Vector3d v) {
		this(v.x, v.y, v.z);
	}

	/**
	 * Reads the first three entries, so the array must hold at least three.
	 */
	public Vector3d(double[] values) {
		this(values[0], values[1], values[2]);
	}

	/** Returns a zero scratch vector from the current thread's pool. */
	public static Vector3d getPooledInstance() {
		// Cleared to zero because a recycled instance keeps whatever value it had when released.
		return Pool.POOL.get().obtain().set(0, 0, 0);
	}

	/** Returns this vector to the current thread's pool. */
	@Override
	public void dispose() {
		// The pool may hand this instance out again on a later getPooledInstance on this thread.
		Pool.POOL.get().release(this);
	}

	/** Returns this vector to the pool and hands it back for use in the same expression. */
	public Vector3d disposeAndReturn() {
		dispose();
		return this;
	}

	public Vector3d set(Vector3d v) {
		return set(v.x, v.y, v.z);
	}

	public Vector3d set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3d add(Vector3d v) {
		return add(v.x, v.y, v.z);
	}

	public Vector3d add(double x, double y, double z) {
		return set(this.x + x, this.y + y, this.z + z);
	}

	public Vector3d sub(Vector3d v) {
		return sub(v.x, v.y, v.z);
	}

	public Vector3d sub(double x, double y, double z) {
		return set(this.x - x, this.y - y, this.z - z);
	}

	public Vector3d scl(double s) {
		return set(x * s, y * s, z * s);
	}

	/** Component-wise scale. */
	public Vector3d scl(Vector3d v) {
		return set(x * v.x, y * v.y, z * v.z);
	}

	public Vector3d nor() {
		// A zero vector is returned unchanged rather than divided by zero, and length one skips
		// the square root; for example, (3, 0, 4) has len2 25 and is scaled by 0.2 to (0.6, 0,
		// 0.8).
		double len2 = len2();
		if (len2 == 0 || len2 == 1)
			return this;
		return scl(1.0 / Math.sqrt(len2));
	}

	public Vector3d normalize() {
		return nor();
	}

	/** this = this × v */
	public Vector3d crs(Vector3d v) {
		// Every component reads only old values, so the operation works in place; X × Y gives (0·0
		// − 0·1, 0·0 − 1·0, 1·1 − 0·0) = (0, 0, 1).
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	/** Transforms this point by m (w = 1). */
	public Vector3d mul(Matrix4d m) {
		double[] l = m.val;
		// Column-major, with translation in entries 12 to 14; the bottom row is ignored and there
		// is no division by w.
		return set(x * l[0] + y * l[4] + z * l[8] + l[12], x * l[1] + y * l[5] + z * l[9] + l[13],
				x * l[2] + y * l[6] + z * l[10] + l[14]);
	}

	/** this = m · this */
	public Vector3d mul(Matrix3d m) {
		double[] l = m.val;
		// Column-major 3x3 with no translation term; all three outputs read the old fields.
		return set(x * l[0] + y * l[3] + z * l[6], x * l[1] + y * l[4] + z * l[7], x * l[2] + y * l[5] + z * l[8]);
	}

	/** Rotates this vector counter-clockwise about axis by radians (Rodrigues' formula). */
	public Vector3d rotateRad(Vector3d axis, double radians) {
		double len = axis.len();
		if (len == 0)
			return this;
		// The axis is normalized here, so any nonzero length works; rotating (1, 0, 0) about Z by
		// π/2 uses cos = 0, sin = 1 and dot = 0, giving (0, 1, 0).
		double kx = axis.x / len, ky = axis.y / len, kz = axis.z / len;
		double cos = Math.cos(radians), sin = Math.sin(radians);
		double dot = (kx * x + ky * y + kz * z) * (1 - cos);
		return set(x * cos + (ky * z - kz * y) * sin + kx * dot, y * cos + (kz * x - kx * z) * sin + ky * dot,
				z * cos + (kx * y - ky * x) * sin + kz * dot);
	}

	public double dot(Vector3d v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public double dot(double x, double y, double z) {
		return this.x * x + this.y * y + this.z * z;
	}

	public static double len(double x, double y, double z) {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public double len() {
		return Math.sqrt(len2());
	}

	public double len2() {
		return x * x + y * y + z * z;
	}

	public double magnitude() {
		return len();
	}

	public double dst(Vector3d v) {
		return Math.sqrt(dst2(v));
	}

	public double dst2(Vector3d v) {
		double dx = v.x - x, dy = v.y - y, dz = v.z - z;
		return dx * dx + dy * dy + dz * dz;
	}

	/** Angle to v in radians, 0..π. */
	public double angleBetween(Vector3d v) {
		double cx = y * v.z - z * v.y, cy = z * v.x - x * v.z, cz = x * v.y - y * v.x;
		// atan2 of the cross product's length and the dot product needs no normalization and stays
		// accurate near 0 and π; X and Y give atan2(1, 0) = π/2, and a zero vector gives 0.
		return Math.atan2(len(cx, cy, cz), dot(v));
	}

	public boolean isZero() {
		return x == 0 && y == 0 && z == 0;
	}

	public boolean epsilonEquals(Vector3d v, double epsilon) {
		// A null v gives false rather than throwing.
		return v != null && epsilonEquals(v.x, v.y, v.z, epsilon);
	}

	public boolean epsilonEquals(double x, double y, double z, double epsilon) {
		// Each component may differ by at most epsilon, inclusive, so this is a box test rather
		// than a distance test.
		return Math.abs(x - this.x) <= epsilon && Math.abs(y - this.y) <= epsilon && Math.abs(z - this.z) <= epsilon;
	}

	/** Returns a new vector a × b. */
	public static Vector3d cross(Vector3d a, Vector3d b) {
		// a is copied first, so neither argument changes.
		return new Vector3d(a).crs(b);
	}

	public static Vector3d maximumByComponent(Vector3d a, Vector3d b) {
		return new Vector3d(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
	}

	public static Vector3d minimumByComponent(Vector3d a, Vector3d b) {
		return new Vector3d(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
	}

	@Override
	public int hashCode() {
		// + 0.0 folds -0.0 into 0.0, as equals compares with ==.
		int result = 31 + Double.hashCode(x + 0.0);
		result = 31 * result + Double.hashCode(y + 0.0);
		return 31 * result + Double.hashCode(z + 0.0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Vector3d o = (Vector3d) obj;
		// Exact comparison, so 0.0 equals -0.0, while a NaN component never compares equal unless
		// the two references are the same instance.
		return x == o.x && y == o.y && z == o.z;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}

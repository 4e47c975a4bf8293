package net.dorroria.map3d.core.math;

import com.badlogic.gdx.math.Vector3;

import net.dorroria.map3d.core.math.vectors.Vector3d;

public class MathUtilsD {

	public static final double RADIANS_TO_DEGREES = 180.0 / Math.PI;
	public static final double DEGREES_TO_RADIANS = Math.PI / 180.0;

	public static final double PI_OVER_2 = 0.5 * Math.PI;
	public static final double TWO_PI = 2.0 * Math.PI;

	/**
	 * Determines whether two floating-point numbers are equal to within a
	 * predetermined epsilon, 0.000001.
	 *
	 * @param left
	 *            The first number to compare.
	 * @param right
	 *            The second number to compare.
	 * @return true if the numbers are equal, false otherwise.
	 */
	public static boolean isEqual(double left, double right) {
		// The tolerance is the float literal 0.000001f widened to double. It is therefore the
		// float nearest 1e-6, not exactly 1e-6, and isZero uses the same value.
		return (Math.abs(left - right) <= (double) 0.000001f);
	}

	/**
	 * Determines whether two floating-point numbers are equal to within a given
	 * epsilon
	 *
	 * @param left
	 *            The first number to compare.
	 * @param right
	 *            The second number to compare.
	 * @param epsilon
	 *            The epsilon to use for comparison (e.g., 1E-06).
	 * @return true if the numbers are equal, false otherwise.
	 */
	public static boolean isEqual(double left, double right, double epsilon) {
		return (Math.abs(left - right) <= epsilon);
	}

	/**
	 * Determines whether a floating-point number is zero to within a
	 * predetermined epsilon, 0.000001.
	 *
	 * @param num
	 *            The number to check.
	 * @return true if the number is zero, false otherwise.
	 */
	public static boolean isZero(double num) {
		return (Math.abs(num) <= (double) 0.000001f);
	}

	/**
	 * Determines whether a floating-point number is zero to within a given
	 * epsilon
	 *
	 * @param num
	 *            The number to check.
	 * @param epsilon
	 *            The epsilon to use for comparison (e.g., 1E-06).
	 * @return true if the number is zero, false otherwise.
	 */
	public static boolean isZero(double num, double epsilon) {
		return (Math.abs(num) <= epsilon);
	}

	public static double cos(double theta) {
		return Math.cos(theta);
	}

	public static double sin(double theta) {
		return Math.sin(theta);
	}

	public static double tan(double theta) {
		return Math.tan(theta);
	}

	public static double atan(double a) {
		return Math.atan(a);
	}

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static double asin(double a) {
		return Math.asin(a);
	}

	public static double acos(double a) {
		return Math.acos(a);
	}

	public static double mod(double m, double n) {
		// Java's % keeps the sign of m, so adding n and reducing again gives a result in [0, n)
		// for positive n. For example, mod(-1, 4) gives -1 + 4 = 3, then 3 % 4 = 3. An n of zero
		// yields NaN.
		return (m % n + n) % n;
	}

	/**
	 * Converts a double array to float array.
	 *
	 * @param d
	 *            double[] to convert
	 * @return equivalent float array
	 */
	public static float[] toFloatArray(double[] d) {
		float[] f = new float[d.length];
		for (int i = 0; i < d.length; i++) {
			f[i] = (float) d[i];
		}
		return f;
	}

	/**
	 * Encodes a double as two floats
	 * 
	 * @param val
	 *            value to encode
	 * @return float array with two values: float[0] = high-order float,
	 *         float[1] = low-order float
	 */
	public static float[] doubleToTwoFloats(double val) {
		float high = (float) val;
		// low holds what the float cast of val dropped, so high + low carries more precision than
		// a single float. For example, 16777217.5 gives high 16777218 and low -0.5.
		float low = (float) (val - high);
		return new float[] { high, low };
	}

	/**
	 * Encodes a Vector3d as two Vector3s.
	 * 
	 * @param v3d
	 *            Vector3d to encode
	 * @return Vector3 array with two components:
	 *         Vector3[0] = high-order
	 *         Vector3[1] = low-order
	 */
	public static Vector3[] doubleToTwoFloats(Vector3d v3d) {
		float[] fx = doubleToTwoFloats(v3d.x);
		float[] fy = doubleToTwoFloats(v3d.y);
		float[] fz = doubleToTwoFloats(v3d.z);
		return new Vector3[] { new Vector3(fx[0], fy[0], fz[0]),
				new Vector3(fx[1], fy[1], fz[1]) };
	}

	public static double clamp(double d, double min, double max) {
		return (d < min ? min : (d > max ? max : d));
	}

	public static double toRadians(double degrees) {
		return degrees * DEGREES_TO_RADIANS;
	}

	public static double toDegrees(double radians) {
		return radians * RADIANS_TO_DEGREES;
	}

	/**
	 * Wraps an angle (in radians) to the range <tt>[-PI,PI]</tt>
	 * 
	 * @param angle
	 *            the angle to reduce, in radians.
	 * @return the equivalent angle in the range <tt>[-PI,PI]</tt>.
	 */
	public static double negativePiToPi(double angle) {
		// Together with zeroToTwoPi's 2π case, π stays π and -π stays -π, so both ends of the
		// range can be returned.
		return zeroToTwoPi(angle + Math.PI) - Math.PI;
	}

	public static double zeroToTwoPi(double angle) {
		double mod = mod(angle, MathUtilsD.TWO_PI);
		// A nonzero multiple of 2π maps to 2π rather than 0, so only an angle near zero returns 0.
		// For example, zeroToTwoPi(4π) is 2π.
		if ((Math.abs(mod) < 1e-14) && (Math.abs(angle) > 1e-14)) {
			return MathUtilsD.TWO_PI;
		}
		return mod;
	}

	/**
	 * Both 0.0 and -0.0 return 0, and so does NaN, since neither comparison holds for it.
	 */
	public static int sign(double value) {
		if (value > 0.0) {
			return +1;
		} else if (value < 0.0) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Needs at least one value; with none, d[0] throws.
	 */
	public static double min(double... d) {
		double ret = d[0];
		for (int i = 1; i < d.length; i++) {
			ret = Math.min(ret, d[i]);
		}
		return ret;
	}

	public static double max(double... d) {
		double ret = d[0];
		for (int i = 1; i < d.length; i++) {
			ret = Math.max(ret, d[i]);
		}
		return ret;
	}
}

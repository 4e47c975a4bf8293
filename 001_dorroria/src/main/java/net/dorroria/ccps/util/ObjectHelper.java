package net.dorroria.ccps.util;

import java.util.List;
import java.util.Objects;

/**
 * Null-safe equality helpers for equals() implementations.
 */
public class ObjectHelper {

	public static boolean isEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean isEqual(double a, double b) {
		return Double.compare(a, b) == 0;
	}

	public static boolean isEqual(int a, int b) {
		return a == b;
	}

	/**
	 * Both null, or the same size with equal elements in the same order.
	 */
	public static boolean isListEqual(List<?> a, List<?> b) {
		return Objects.equals(a, b);
	}
}

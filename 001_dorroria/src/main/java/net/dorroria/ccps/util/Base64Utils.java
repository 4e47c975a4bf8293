package net.dorroria.ccps.util;

/**
 * Base64 encoding through the platform's codec. IMPL is assigned by the platform's start-up class.
 */
public abstract class Base64Utils {

	/**
	 * Must be assigned before any of the static methods is called, since they dereference it.
	 */
	public static Base64Utils IMPL = null;

	public static String encodeToString(byte[] input) {
		return IMPL._encodeToString(input);
	}

	public static byte[] decode(String str) {
		return IMPL._decode(str);
	}

	protected abstract String _encodeToString(byte[] input);

	protected abstract byte[] _decode(String str);
}

/*
 * Fills the two Base64Utils hooks with the JDK codec. Output uses the standard alphabet with
 * padding.
 */
package net.dorroria.ccps.util;

import java.util.Base64;

/**
 * Base64Utils on java.util.Base64. Decoding ignores line breaks.
 */
public class JavaGuiBase64Utils extends Base64Utils {

	@Override
	protected String _encodeToString(byte[] input) {
		return Base64.getEncoder().encodeToString(input);
	}

	@Override
	protected byte[] _decode(String str) {
		// The MIME decoder accepts wrapped text, but the encoder above never wraps its own output.
		return Base64.getMimeDecoder().decode(str);
	}
}

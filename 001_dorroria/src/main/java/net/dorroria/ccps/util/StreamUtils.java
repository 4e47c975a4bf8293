package net.dorroria.ccps.util;

import java.io.IOException;
import java.io.OutputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Stream helpers.
 */
public class StreamUtils {
	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Closes the stream if there is one; a failure is only logged.
	 */
	public static void closeOutputStream(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				LOG.warn(StreamUtils.class, "Failed to close output stream.", e);
			}
		}
	}
}

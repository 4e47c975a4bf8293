package net.dorroria.ccps.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Simple wrapper for java's Files.probeContentType(java.nio.file.Path) method.
 *
 */
public class JavaGuiMIMETypeUtils extends MIMETypeUtils {
	
	@Override
	protected String _getMIMEType(String path) {
		try {
			// Both an unknown type and an IOException yield null. MIMETypeUtils.getMIMEType then
			// falls back to the file extension.
			return Files.probeContentType(Paths.get(path));
		} catch(IOException ioe) {
			// on failure no mime type is returned
		}
		
		return null;
	}
	
}

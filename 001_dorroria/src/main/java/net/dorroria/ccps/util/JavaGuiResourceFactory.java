/*
 * Opens bundled files stored under /raw/ on the classpath, resolved through this class, so a name
 * such as icon.png looks up /raw/icon.png. A missing resource logs a warning and yields null. An
 * exception is logged, any stream already opened is closed, and null is returned.
 */
package net.dorroria.ccps.util;

import java.io.IOException;
import java.io.InputStream;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

/**
 * Implementation of the ResourceFactory for plain Java.
 * 
 *
 */
public class JavaGuiResourceFactory extends ResourceFactory {
	private static final Logger LOG = LoggerFactory.getLogger();
	private static final String RAW_DIR = "/raw/";
	@Override
	protected InputStream _getResourceRaw(String name) {
		InputStream is = null;
		try {
			is = JavaGuiResourceFactory.class.getResourceAsStream(RAW_DIR + name); 
			// The returned stream passes to the caller, who must close it.
			if( is != null )
				return is;
			
			LOG.warn(JavaGuiResourceFactory.class, "Could not load: " + name);
		} catch (Exception e) {
			LOG.error(JavaGuiResourceFactory.class, "Failed to load raw resource: " + name, e);
			if( is != null ) {
				try {
					is.close();
				} catch (IOException e1) {
					// Oh well.
				}
			}
		}
		return null;
	}
}

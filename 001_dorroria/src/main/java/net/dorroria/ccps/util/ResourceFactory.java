package net.dorroria.ccps.util;

import java.io.InputStream;

import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * Access files packaged with a jar file as a resource.
 * 
 *
 */
public abstract class ResourceFactory implements CCPSLoadable {
	
	/**
	 * Must be assigned before getResourceRaw is called, since that method dereferences it.
	 */
	public static ResourceFactory IMPL = null;
	
	public static InputStream getResourceRaw(String name) {
		return IMPL._getResourceRaw(name);
	}

	protected abstract InputStream _getResourceRaw(String name);

}

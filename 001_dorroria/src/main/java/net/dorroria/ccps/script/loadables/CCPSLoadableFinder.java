/*
 * Maps simple class names to package names. The static initializer registers the default set, and
 * registerCCPSLoadables adds further sets.
 */
package net.dorroria.ccps.script.loadables;

import java.util.HashMap;

public class CCPSLoadableFinder {

	final static HashMap<String, String> classToPackageMap = new HashMap<String, String>();

	static {
		registerCCPSLoadables(new DefaultCCPSLoadables());
	}

	public static void registerCCPSLoadables(CCPSLoadables ccpsLoadables) {
		ccpsLoadables.initLoadables();
	}

	public static String getPackage(String className) {
		return classToPackageMap.get(className);
	}
}

package net.dorroria.ccps.script;

import net.dorroria.ccps.ScriptCallable;

/**
 * Content-type checks exposed to scripts.
 */
public class FileDisplay {
	
	public static final String GEOPACKAGE_PLAIN_MIMETYPE = "application/vnd.ogc.gpkg";
	public static final String GEOPACKAGE_SECURE_MIMETYPE = "application/x-sgpkg";
		
	/**
	 * Maps image, video and audio content types to their wildcard forms;
	 * any other content type is returned unchanged.
	 * 
	 * @param contentType
	 * @return
	 */
	protected static String getMimeType(String contentType) {
		
		String mimeType = contentType;
		
		// The match is on the prefix alone, with no check for the slash.
		if (contentType.startsWith("image")) {
			mimeType = "image/*";
		} else if (contentType.startsWith("video")) {
			mimeType = "video/*";
		} else if (contentType.startsWith("audio")) {
			mimeType = "audio/*";
		}
		
		return mimeType;
		
	}

	/**
	 * True for either GeoPackage type, compared case-insensitively, e.g. "APPLICATION/X-SGPKG".
	 */
	@ScriptCallable
	public static boolean isGeoPackage(String contentType) {
		
		String mimeType = getMimeType(contentType);
		
		if(mimeType != null && (mimeType.equalsIgnoreCase(GEOPACKAGE_PLAIN_MIMETYPE) || mimeType.equalsIgnoreCase(GEOPACKAGE_SECURE_MIMETYPE))) {
			return true;
		}
		
		return false;
		
	}
	
	
		
}

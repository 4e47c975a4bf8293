package net.dorroria.ccps.util;

import java.util.Arrays;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.db.SQLException;
import net.dorroria.ccps.db.SQLiteDatabase;
import net.dorroria.ccps.geopackage.GeoPackage;
import net.dorroria.ccps.geopackage.GeoPackageManager;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageRelatedTable;
import net.dorroria.ccps.geopackage.metadata.GeopackageMetadataDao;
import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public abstract class MIMETypeUtils implements CCPSLoadable {
	
	/**
	 * Must be assigned before getMIMEType is called, since that method dereferences it.
	 */
	public static MIMETypeUtils IMPL = null;
	
	public static final String ALL = "ALL";
	public static final String MEDIA = "MEDIA";

	// attachment mime type used when none is stored for the feature's tables
	private static final String MIME_TYPE_DEFAULT = MEDIA;

	@ScriptCallable
	public static String getALL() {
		return ALL;
	}
	
	@ScriptCallable
	public static String getMEDIA() {
		return MEDIA;
	}
	
	/**
	 * Checks if the given mimeType matches one within the mime types provided.
	 * ALL accepts any type, MEDIA accepts image, video and audio types.
	 * 
	 * @param mimeType
	 *            the mime type to check
	 * @param allowedMIMETypes
	 *            list of accepted mime types.
	 * @return true if the mime type is accepted
	 */
	@ScriptCallable
	public static boolean checkMIMEType(String mimeType, List<String> allowedMIMETypes) {

		if( allowedMIMETypes == null )
			return false;
		
		// ALL is checked before the null test, so it accepts even a null or empty mime type.
		if( allowedMIMETypes.contains(ALL) )
			return true;
		
		if( mimeType == null || mimeType.length() == 0 ) 
			return false;
		
		// When MEDIA is listed, exact entries are never consulted, e.g. [MEDIA, "application/pdf"]
		// rejects "application/pdf".
		if( allowedMIMETypes.contains(MEDIA) ){
			return isMediaType(mimeType);
		}
		else if (allowedMIMETypes.contains(mimeType)) {
			return true;
		}
		
		// no matches with a provided mime-type
		return false;
	}

	/**
	 * Checks if the given mimeType matches one within the mime types provided.
	 * ALL accepts any type, MEDIA accepts image, video and audio types.
	 * 
	 * @param mimeType
	 *            the mime type to check
	 * @param allowedMIMETypes
	 *            comma delimited list of accepted mime types.
	 * @return true if the mime type is accepted
	 */
	@ScriptCallable
	public static boolean checkMIMEType(String mimeType, String allowedMIMETypes) {

		if( allowedMIMETypes == null )
			return false;

		// Entries are not trimmed, so "image/png, video/mp4" yields " video/mp4", which never
		// matches exactly.
		List<String> mimeTypes = Arrays.asList(allowedMIMETypes.split(","));
		
		return checkMIMEType(mimeType,mimeTypes);
	}

	/**
	 * Checks the given mime type against the attachment mime type stored for
	 * the feature's related tables, or MEDIA if none is stored.
	 * 
	 * @param mimeType
	 *            the mime type to check
	 * @param feature
	 *            the feature the attachment belongs to
	 * @return true if the mime type is accepted
	 */
	public static boolean checkAttachmentMimeType(String mimeType, GeoPackageFeature feature) {

		String mt = getAttachmentMimeType(feature);
		
		return checkMIMEType(mimeType, mt);
	}

	
	private static boolean isMediaType(String mimeType) {
		// Prefix match, e.g. "image/png" or "audio/mpeg". The literal MEDIA also counts.
		return mimeType.equals(MEDIA) || mimeType.startsWith("image")
				|| mimeType.startsWith("video") || mimeType.startsWith("audio");
	}
	
	/**
	 * The last non-blank type found across all related tables wins. A SQLException or no stored
	 * type gives MEDIA, and the database is closed on every path.
	 */
	private static String getAttachmentMimeType(GeoPackageFeature feature) {
		String mt = null;
		SQLiteDatabase db = null;
		try {
			GeoPackage g = feature.getGeoPackageFeatureLayer().getGeoPackage();
			db = GeoPackageManager.getInstance().getSQLiteDatabase(g.getGeoPackageFile());

			// check all attachment tables.
			for(List<GeoPackageRelatedTable> relatedTable : feature.getGeoPackageFeatureLayer().getRelatedTables().values()) {
				for(GeoPackageRelatedTable t : relatedTable) {
					String s = GeopackageMetadataDao.loadGpkgAttachmentType(db, t.getForeignTable());
					if( s != null && !s.trim().isEmpty() ) {
						mt = s;
					}
				}
			}
		} catch (SQLException e) {
			// fall back to the default
		} finally {
			if( db != null ) {
				db.close();
			}
		}
		
		if( mt == null )
			mt = MIME_TYPE_DEFAULT;
		return mt;
	}
		
	public static String getMIMEType(final String path) {
		
		String mimeType = IMPL._getMIMEType(path);
		
		if( mimeType == null ) {
			// Uses the text after the last dot, upper-cased, e.g. "a.tar.gz" gives "GZ". A path
			// with no dot uses the whole path.
			String[] split = path.split("\\.");
			String ext = split[(split.length-1)];
			mimeType = FileExtensions.valueOf(ext.toUpperCase()).mimeType();
		}
		
		return mimeType;
	}
	
	protected abstract String _getMIMEType(final String path);
	
	public static boolean isStringType(String mediaType) {
		// mediaType must not be null. Any text type passes, but only the listed application types
		// do.
		mediaType = mediaType.toLowerCase();
		if( mediaType.startsWith("text") )
			return true;
		
		if (mediaType.startsWith("application")) {
			if (mediaType.equalsIgnoreCase(MimeType.json.getContentType())
					|| mediaType.equalsIgnoreCase(MimeType.geojson
							.getContentType())
					|| mediaType.equalsIgnoreCase(MimeType.geojson
							.getAltContentType()))
				return true;
			
			if (mediaType.startsWith(MimeType.xml.getContentType())) {
				return true;
			}
			
			if (mediaType.startsWith(MimeType.sld.getContentType())) {
				return true;
			}

			if (mediaType.startsWith(MimeType.mbs.getContentType())) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isDisplayableImageType(String mediaType) {
		// Case-insensitive substring check, e.g. "image/jpeg" and "IMAGE/PNG" both match. Null
		// gives false.
		return mediaType != null
				&& (mediaType.toUpperCase().contains("PNG") || mediaType
						.toUpperCase().contains("JPEG") || mediaType
						.toUpperCase().contains("JPG"));
	}
}

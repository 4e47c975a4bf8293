/*
 * Maps file extensions to MIME type strings. Each constant's name is the extension and its
 * argument the type, returned by mimeType. Several constants share a type, so the mapping only
 * works from extension to type.
 */
package net.dorroria.ccps.util;

/**
 * MIME types of common file extensions (constant = upper-case extension), the fallback when the
 * platform cannot tell a file's type.
 */
public enum FileExtensions {
	/**
	 * HTM and HTML, JPG and JPEG, TIF and TIFF, and MP4 and M4V each map to the same type.
	 */
	TXT("text/plain"), CSV("text/csv"), HTM("text/html"), HTML("text/html"), XML("application/xml"),
	JSON("application/json"), GEOJSON("application/geo+json"), PDF("application/pdf"),
	ZIP("application/zip"), GPKG("application/geopackage+sqlite3"),
	KML("application/vnd.google-earth.kml+xml"), KMZ("application/vnd.google-earth.kmz"),
	DOC("application/msword"), DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
	XLS("application/vnd.ms-excel"), XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
	PPT("application/vnd.ms-powerpoint"), PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
	PNG("image/png"), JPG("image/jpeg"), JPEG("image/jpeg"), GIF("image/gif"), BMP("image/bmp"),
	TIF("image/tiff"), TIFF("image/tiff"), SVG("image/svg+xml"),
	MP4("video/mp4"), M4V("video/mp4"), MOV("video/quicktime"), AVI("video/x-msvideo"), WMV("video/x-ms-wmv"),
	MP3("audio/mpeg"), M4A("audio/mp4"), AAC("audio/aac"), WAV("audio/wav"),
	OGG("audio/ogg"), AMR("audio/amr");

	private final String mimeType;

	private FileExtensions(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Finding a constant with valueOf throws IllegalArgumentException for an extension not listed,
	 * so callers must handle unknown extensions.
	 */
	public String mimeType() {
		return mimeType;
	}
}

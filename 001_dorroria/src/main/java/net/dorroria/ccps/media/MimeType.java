package net.dorroria.ccps.media;

/**
 * Content types the framework requests and recognises, named by their usual file extension
 * (`$3dd` stands for "3dd"). getAltContentType gives a second name in use for the same type, or
 * the content type itself when there is none.
 */
public enum MimeType {
	png("image/png"),
	jpg("image/jpeg"),
	jpeg("image/jpeg"),
	tif("image/tiff", "image/tiff; application=geotiff"),
	json("application/json"),
	geojson("application/geo+json", "application/vnd.geo+json"),
	mvt("application/vnd.mapbox-vector-tile", "application/x-protobuf"),
	txt("text/plain"),
	xml("application/xml"),
	sld("application/vnd.ogc.sld+xml"),
	sld10("application/vnd.ogc.sld+xml;version=1.0"),
	mbs("application/vnd.mapbox.style+json"),
	$3dd("application/vnd.ogc.3dd+json"),
	coverage_json("application/prs.coverage+json"),
	gpkg("application/vnd.ogc.gpkg"),
	dcs_geo("application/dcs+geo"),
	dcs_geo_signed("application/dcs+geo;signed"),
	dcs_geo_encrypted("application/dcs+geo;encrypted"),
	form_enctype("application/x-www-form-urlencoded"),
	bin("application/octet-stream");

	private final String contentType;
	private final String altContentType;

	private MimeType(String contentType) {
		this(contentType, contentType);
	}

	private MimeType(String contentType, String altContentType) {
		this.contentType = contentType;
		this.altContentType = altContentType;
	}

	public String getContentType() {
		return contentType;
	}

	public String getAltContentType() {
		return altContentType;
	}
}

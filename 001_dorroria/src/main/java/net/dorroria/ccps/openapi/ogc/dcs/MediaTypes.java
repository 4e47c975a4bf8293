/*
 * Pairs each constant with the media-type string it stands for, and getContentType returns that
 * string.
 */
package net.dorroria.ccps.openapi.ogc.dcs;

/**
 * Media types a data-centric security server answers with.
 */
public enum MediaTypes {
    JOSE("application/jose"),
    JOSE_JSON("application/jose+json"),
    GEOJSON("application/geo+json"),
    MULTIPART_MIXED("multipart/mixed");

    /**
     * Holds the bare type string, with no parameters such as charset.
     */
    private final String contentType;

    MediaTypes(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}

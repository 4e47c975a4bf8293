package net.dorroria.ccps.geopackage.vectortiles;

/**
 * Pairs a content type with whether the bytes are gzip-compressed. getFormat builds one from raw
 * tile bytes.
 */
public class VectorTileFormat {

    private String mimeType;
    private boolean isGzipped = false;

    /**
     * @param mimeType
     * @param isGzipped
     */
    public VectorTileFormat(String mimeType, boolean isGzipped) {
        this.mimeType = mimeType;
        this.isGzipped = isGzipped;
    }

    /**
     * @return the mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @param mimeType the mimeType to set
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return the isGzipped
     */
    public boolean isGzipped() {
        return isGzipped;
    }

    /**
     * @param isGzipped the isGzipped to set
     */
    public void setGzipped(boolean isGzipped) {
        this.isGzipped = isGzipped;
    }

}

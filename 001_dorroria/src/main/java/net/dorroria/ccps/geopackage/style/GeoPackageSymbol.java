/*
 * Holds one symbol: a numeric id fixed at construction, a text symbol id, its content type and raw
 * bytes, and a title and description. The other fields start null until their setters run, and the
 * byte array is stored as passed, not copied.
 */
package net.dorroria.ccps.geopackage.style;

/**
 * A gpkgext_symbols row.
 */
public class GeoPackageSymbol {

    private int id;
    private String symbolId;
    private String contentType;
    private byte[] symbol;
    private String title;
    private String description;

    public GeoPackageSymbol(int id) {
        this.id = id;
    }

    public void setSymbolId(String symbolId) {
        this.symbolId = symbolId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setSymbol(byte[] symbol) {
        this.symbol = symbol;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}

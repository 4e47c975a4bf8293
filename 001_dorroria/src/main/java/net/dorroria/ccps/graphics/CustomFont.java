/*
 * Holds one font's identifier and raw bytes, both fixed at construction, plus optional size limits
 * and style flags that are set afterwards through setters.
 */
package net.dorroria.ccps.graphics;

/**
 * A font shipped inside a GeoPackage (gpkgext_custom_fonts): its identifier, the TrueType bytes and
 * the size/style limits stored beside them.
 */
public class CustomFont {

    private final String identifier;
    private final byte[] font;
    /**
     * Both sizes stay null unless they are set, and both style flags start as true.
     */
    private Double minSize;
    private Double maxSize;
    private boolean supportsBold = true;
    private boolean supportsItalic = true;

    public CustomFont(String identifier, byte[] font) {
        this.identifier = identifier;
        this.font = font;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this font's bytes.
     */
    public byte[] getFont() {
        return font;
    }

    public void setMinSize(Double minSize) {
        this.minSize = minSize;
    }

    public void setMaxSize(Double maxSize) {
        this.maxSize = maxSize;
    }

    public void setSupportsBold(boolean supportsBold) {
        this.supportsBold = supportsBold;
    }

    public void setSupportsItalic(boolean supportsItalic) {
        this.supportsItalic = supportsItalic;
    }
}

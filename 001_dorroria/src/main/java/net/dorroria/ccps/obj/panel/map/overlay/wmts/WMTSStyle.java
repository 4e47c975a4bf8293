/*
 * Holds a layer style's identifier and title. The title is fixed in the constructor, while the
 * identifier can later be replaced through setIdentifier.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

/**
 * A WMTS layer style entry.
 */
public class WMTSStyle {

    private String identifier;
    private final String title;

    public WMTSStyle(String identifier, String title) {
        this.identifier = identifier;
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }
}

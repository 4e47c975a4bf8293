/*
 * Holds a style's identifier, title and description, all fixed in the constructor. Only the
 * identifier and the title have getters.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

/**
 * A 3DPS style; the description may be null.
 */
public class OverallStyle {

    private final String identifier;
    private final String title;
    private final String description;

    public OverallStyle(String identifier, String title, String description) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }
}

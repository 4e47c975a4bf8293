/*
 * Holds a delivery option's identifier, title, description and list of MIME types, all set once in
 * the constructor. The list is stored and returned as the same reference, so a change made through
 * the caller's list or through getMimeTypes is seen by both.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.util.List;

/**
 * A 3DPS delivery option: the formats a scene can be delivered in.
 */
public class DeliveryOption {

    private final String identifier;
    private final String title;
    private final String description;
    private final List<String> mimeTypes;

    public DeliveryOption(String identifier, String title, String description, List<String> mimeTypes) {
        this.identifier = identifier;
        this.title = title;
        this.description = description;
        this.mimeTypes = mimeTypes;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getMimeTypes() {
        return mimeTypes;
    }
}

/*
 * Pairs a scheme identifier with a list of level names that starts empty. Callers fill it by
 * adding to the list that getLods returns.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3DPS level-of-detail scheme and its levels.
 */
public class LODScheme {

    private final String identifier;
    private final List<String> lods = new ArrayList<String>();

    public LODScheme(String identifier) {
        this.identifier = identifier;
    }

    public List<String> getLods() {
        return lods;
    }
}

package net.dorroria.ccps.openapi.ogc.dcs;

import java.util.Map;

import org.json.JSONObject;

/**
 * The STANAG 4778 position of a protected tile in its tile matrix set; its members as read from the metadata JSON.
 */
public class TileInformation {
    private final Map<String, Object> properties;

    public TileInformation(JSONObject json) {
        properties = json.toMap();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}

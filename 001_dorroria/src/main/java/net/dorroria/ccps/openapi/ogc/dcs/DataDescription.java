package net.dorroria.ccps.openapi.ogc.dcs;

import java.util.Map;

import org.json.JSONObject;

/**
 * The STANAG 4778 description of the protected data (title, format and the like); its members as read from the metadata JSON.
 */
public class DataDescription {
    private final Map<String, Object> properties;

    public DataDescription(String json) {
        this(new JSONObject(json));
    }

    public DataDescription(JSONObject json) {
        properties = json.toMap();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}

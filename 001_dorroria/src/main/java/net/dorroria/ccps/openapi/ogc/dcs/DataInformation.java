package net.dorroria.ccps.openapi.ogc.dcs;

import java.util.Map;

import org.json.JSONObject;

/**
 * The STANAG 4778 information about the protected data item; its members as read from the metadata JSON.
 */
public class DataInformation {
    private final Map<String, Object> properties;

    public DataInformation(JSONObject json) {
        properties = json.toMap();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}

package net.dorroria.ccps.openapi.ogc.dcs;

import java.util.Map;

import org.json.JSONObject;

/**
 * The STANAG 4778 producer of the protected data; its members as read from the metadata JSON.
 */
public class DataProducer {
    private final Map<String, Object> properties;

    public DataProducer(JSONObject json) {
        properties = json.toMap();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}

package net.dorroria.map3d.models.gltf.content;

import java.util.HashMap;
import java.util.Map;

/**
 * An extension held as a flat dictionary of its entries (for example CESIUM_RTC's center).
 */
public class SimpleDictionaryExtension implements Extension {

    private final String id;
    private final Map<String, Object> values = new HashMap<>();

    public SimpleDictionaryExtension(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}

/*
 * Reads a STAC Item from JSON. parse fills the shared STAC members through the superclass, then
 * the geometry, bounding box, properties, assets and parent collection id. The geometry stays a
 * raw JSONObject and is not exposed to scripts; the properties become a plain map and each asset
 * becomes an Asset.
 */
package net.dorroria.ccps.openapi.stac.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.openapi.stac.AbstractStac;

import org.json.JSONObject;

/**
 * A STAC Item: a GeoJSON feature with its properties and assets, belonging to a collection.
 */
public class Item extends AbstractStac {
    private JSONObject geometry;
    private List<Double> bbox;
    private Map<String, Object> properties;
    /**
     * A LinkedHashMap keeps the assets in the order that keySet returned them.
     */
    private Map<String, Asset> assets = new LinkedHashMap<>();
    private String collection;

    public Item(JSONObject json) {
        parse(json);
    }

    @Override
    protected void parse(JSONObject json) {
        super.parse(json);
        geometry = json.optJSONObject("geometry");
        bbox = JSONConverter.toDoubleArray(json.optJSONArray("bbox"));
        JSONObject properties = json.optJSONObject("properties");
        // toMap turns nested objects and arrays into maps and lists, so scripts see no JSON types.
        // An absent "properties" gives null, not an empty map.
        this.properties = properties != null ? properties.toMap() : null;
        JSONObject assets = json.optJSONObject("assets");
        if (assets != null) {
            for (String key : assets.keySet()) {
                // Every asset value must be a JSON object; getJSONObject throws otherwise.
                this.assets.put(key, new Asset(assets.getJSONObject(key)));
            }
        }
        collection = json.optString("collection", null);
    }

    public JSONObject getGeometry() {
        return geometry;
    }

    @ScriptCallable
    public List<Double> getBbox() {
        return bbox;
    }

    @ScriptCallable
    public Map<String, Object> getProperties() {
        return properties;
    }

    @ScriptCallable
    public Map<String, Asset> getAssets() {
        return assets;
    }

    @ScriptCallable
    public String getCollection() {
        return collection;
    }
}

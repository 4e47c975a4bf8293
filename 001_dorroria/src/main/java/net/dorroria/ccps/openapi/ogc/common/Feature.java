/*
 * Parses one GeoJSON feature object into its id, geometry, properties and links. It accepts text
 * or an already parsed object; FeatureCollection uses the second form for each entry. Fields
 * missing from the JSON stay null.
 */
package net.dorroria.ccps.openapi.ogc.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GeoJSON feature as returned by GET /collections/{collectionId}/items/{featureId}. The
 * geometry is kept as its GeoJSON object.
 */
public class Feature {

    private String id;
    private JSONObject geometry;
    private Map<String, Object> properties;
    private List<Link> links;

    public Feature(String featureJSON) {
        this(new JSONObject(featureJSON));
    }

    public Feature(JSONObject featureJSON) {
        parse(featureJSON);
    }

    private void parse(JSONObject featureJSON) {
        // The id may be a string or a number; either is kept as text, so 7 becomes "7".
        Object id = featureJSON.opt("id");
        this.id = id != null ? id.toString() : null;
        // A missing geometry, a null one or one that is not an object gives null.
        geometry = featureJSON.optJSONObject("geometry");
        JSONObject properties = featureJSON.optJSONObject("properties");
        if (properties != null) {
            // toMap turns nested objects and arrays into plain maps and lists.
            this.properties = properties.toMap();
        }
        JSONArray linksArray = featureJSON.optJSONArray("links");
        if (linksArray != null) {
            // The list exists only when the JSON has a links array, so an absent array reads as
            // null, not as an empty list.
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public JSONObject getGeometry() {
        return geometry;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public List<Link> getLinks() {
        return links;
    }
}

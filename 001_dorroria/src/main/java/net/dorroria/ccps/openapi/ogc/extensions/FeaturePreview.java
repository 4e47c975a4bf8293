/*
 * Reads a preview description from a JSON object into a group color, a type, an optional icon size
 * and an optional string-to-string property map, each of which callers can then read or replace.
 */
package net.dorroria.ccps.openapi.ogc.extensions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeaturePreview {
    private String groupColor;
    private Integer iconSize;
    private String type;
    private Map<String,String> properties;

    /**
     * The preview object must be non-null, since parsing calls methods on it directly.
     */
    public FeaturePreview(JSONObject preview) {
        parse(preview);
    }

    /**
     * Absent keys leave their fields null: optString with a null default gives null rather than an
     * empty string, and iconSize and properties are read only when present. An empty properties
     * object yields an empty map, not null.
     */
    private void parse(JSONObject preview) {
        groupColor = preview.optString("groupColor",null);
        type = preview.optString("type",null);
        if ( preview.has("iconSize")) {
            iconSize = preview.getInt("iconSize");
        }
        if ( preview.has("properties")) {
            properties = new HashMap<>();
            JSONObject propertiesObj = preview.getJSONObject("properties");
            for( String key:propertiesObj.keySet()) {
                properties.put(key,propertiesObj.getString(key));
            }
        }
    }

    public String getGroupColor() {
        return groupColor;
    }

    public void setGroupColor(String groupColor) {
        this.groupColor = groupColor;
    }

    public Integer getIconSize() {
        return iconSize;
    }

    public void setIconSize(Integer iconSize) {
        this.iconSize = iconSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}

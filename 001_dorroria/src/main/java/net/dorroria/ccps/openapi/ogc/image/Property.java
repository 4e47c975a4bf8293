/*
 * Reads one image property from a JSON object or from its text. The string constructor parses the
 * text and hands the result to the JSONObject constructor. A field stays null when its member is
 * missing.
 */
package net.dorroria.ccps.openapi.ogc.image;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A property that the images of a collection carry: its name, title, description and type.
 */
public class Property implements CCPSLoadable {

    private String name;
    private String title;
    private String description;
    private String type;

    public Property(String propertyJSON) {
        // Malformed text makes the JSONObject constructor throw JSONException.
        this(new JSONObject(propertyJSON));
    }

    public Property(JSONObject property) {
        // Falls back to the id member when name is absent, so {"id":"cloud"} gives name "cloud".
        // With neither member, name is null. The fallback lookup runs even when name is present.
        name = property.optString("name", property.optString("id", null));
        title = property.optString("title", null);
        description = property.optString("description", null);
        type = property.optString("type", null);
    }

    @ScriptCallable
    public String getName() {
        return name;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    @ScriptCallable
    public String getType() {
        return type;
    }
}

/*
 * Reads one category entry: an id string plus an optional label and description, each held as an
 * I18NObject string map.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import net.dorroria.ccps.openapi.ogc.coverage.json.i18n.I18NObject;

import org.json.JSONObject;

public class Category {
    private String id;
    private I18NObject label;
    private I18NObject description;

    public Category(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        id = json.optString("id");
        // Both optional fields stay null when their key is missing, so callers must check them
        // before use; a key that is present must hold an object.
        label = json.has("label") ? new I18NObject(json.optJSONObject("label")) : null;
        description = json.has("description") ? new I18NObject(json.optJSONObject("description")) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public I18NObject getLabel() {
        return label;
    }

    public void setLabel(I18NObject label) {
        this.label = label;
    }

    public I18NObject getDescription() {
        return description;
    }

    public void setDescription(I18NObject description) {
        this.description = description;
    }
}

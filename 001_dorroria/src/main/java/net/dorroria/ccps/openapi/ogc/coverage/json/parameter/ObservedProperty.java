/*
 * Reads a parameter's observed property from JSON and wraps label and description in I18NObject.
 * Every field stays null when the object is null or the member is missing.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import net.dorroria.ccps.openapi.ogc.coverage.json.i18n.I18NObject;

import org.json.JSONObject;

/**
 * What a CoverageJSON parameter measures. A null object gives an empty property.
 */
public class ObservedProperty {
    private String id;
    private I18NObject label;
    private I18NObject description;

    public ObservedProperty(JSONObject json) {
        // This guard lets callers pass an optJSONObject result straight in without checking it
        // first.
        if (json != null) {
            id = json.optString("id", null);
            // Only an object-valued label is wrapped, because optJSONObject returns null for a
            // plain string.
            JSONObject label = json.optJSONObject("label");
            this.label = label != null ? new I18NObject(label) : null;
            JSONObject description = json.optJSONObject("description");
            this.description = description != null ? new I18NObject(description) : null;
        }
    }

    public String getId() {
        return id;
    }

    public I18NObject getLabel() {
        return label;
    }

    public I18NObject getDescription() {
        return description;
    }
}

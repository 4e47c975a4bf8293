/*
 * Copies every member of a JSON object into a string map keyed by member name; optString turns
 * non-string values into their text form.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.i18n;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class I18NObject {
    private Map<String, String> i18nValues = new HashMap<>();

    public I18NObject(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        for (String key : json.keySet()) {
            i18nValues.put(key, json.optString(key));
        }
    }
}

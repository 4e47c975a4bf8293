package net.dorroria.ccps.openapi.ogc.common;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A property that can be queried or styled on: its id, title, description, type and, when the
 * values are restricted, the allowed values. toJSON writes it back under the same keys.
 */
public class Queryable {

    private String id;
    private String title;
    private String description;
    private String type;
    private List<Object> values;

    public Queryable(JSONObject queryable) {
        id = queryable.optString("id", null);
        title = queryable.optString("title", null);
        description = queryable.optString("description", null);
        type = queryable.optString("type", null);
        JSONArray valuesArray = queryable.optJSONArray("values");
        if (valuesArray != null) {
            values = valuesArray.toList();
        }
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("type", type);
        if (values != null) {
            json.put("values", new JSONArray(values));
        }
        return json;
    }
}

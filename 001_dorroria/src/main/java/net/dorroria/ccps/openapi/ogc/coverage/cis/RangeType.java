/*
 * Parses a coverage range type from JSON text or from an object. It builds one DataRecord for each
 * element of the "field" array and adds an optional interpolation restriction.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RangeType {

    enum Type { DataRecord, RangeTypeRef}

    private Type type;
    private List<DataRecord> fields;
    private InterpolationRestriction interpolationRestriction;

    public RangeType(String json) {
        parse(new JSONObject(json));
    }

    public RangeType(JSONObject json) {
        parse(json);
    }

    protected void parse(JSONObject json) {
        // Only DataRecord and RangeTypeRef are accepted; anything else, including a missing type,
        // throws.
        this.type = Type.valueOf( json.optString("type"));
        JSONArray fieldArray = json.optJSONArray("field");
        // Without a "field" array, fields stays null instead of becoming an empty list. The
        // records keep the array's order, and a non-object element throws JSONException.
        if (fieldArray != null) {
            fields = new ArrayList<>();
            for (int i = 0; i < fieldArray.length(); i++) {
                fields.add(new DataRecord(fieldArray.getJSONObject(i)));
            }
        }
        JSONObject obj = json.optJSONObject("interpolationRestriction");
        if (obj != null) {
            // Stays null when "interpolationRestriction" is absent or not an object.
            interpolationRestriction = new InterpolationRestriction(obj);
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<DataRecord> getFields() {
        return fields;
    }

    public void setFields(List<DataRecord> fields) {
        this.fields = fields;
    }

    public InterpolationRestriction getInterpolationRestriction() {
        return interpolationRestriction;
    }

    public void setInterpolationRestriction(InterpolationRestriction interpolationRestriction) {
        this.interpolationRestriction = interpolationRestriction;
    }
}

/*
 * Reads a type, plus an optional value list and an optional interval list, from a JSON object.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SWE Common allowed values of a range field: listed values and/or [min, max] intervals.
 */
public class Constraint {
    private String type;
    private List<Object> values;
    private List<Object> intervals;

    public Constraint(JSONObject json) {
        // optString gives an empty string, not null, when the type is missing.
        type = json.optString("type");
        JSONArray values = json.optJSONArray("value");
        // Each array becomes a plain list, or null when its key is absent. Intervals stay as
        // nested lists of bounds.
        this.values = values != null ? values.toList() : null;
        JSONArray intervals = json.optJSONArray("interval");
        this.intervals = intervals != null ? intervals.toList() : null;
    }

    public String getType() {
        return type;
    }

    public List<Object> getValues() {
        return values;
    }

    public List<Object> getIntervals() {
        return intervals;
    }
}

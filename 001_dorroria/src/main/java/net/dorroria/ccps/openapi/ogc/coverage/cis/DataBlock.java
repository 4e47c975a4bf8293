/*
 * Reads the block's type, and its values array into a plain list that is null when absent.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CIS 1.1 range values given inline ("VDataBlock" or "CVDataBlock").
 */
public class DataBlock {
    private String type;
    private List<Object> values;

    public DataBlock(JSONObject json) {
        // A missing type gives an empty string.
        type = json.optString("type");
        JSONArray values = json.optJSONArray("values");
        this.values = values != null ? values.toList() : null;
    }

    public String getType() {
        return type;
    }

    public List<Object> getValues() {
        return values;
    }
}

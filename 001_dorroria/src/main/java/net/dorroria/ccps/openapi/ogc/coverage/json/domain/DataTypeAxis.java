package net.dorroria.ccps.openapi.ogc.coverage.json.domain;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Axis whose values are of a declared data type (such as "tuple" or "polygon") rather than plain
 * numbers; coordinates names the coordinates each value holds.
 */
public class DataTypeAxis implements Axis {
    private String dataType;
    private List<String> coordinates;
    private List<Object> values;

    public DataTypeAxis(JSONObject json) {
        dataType = json.optString("dataType");
        coordinates = JSONConverter.toStringArray(json.optJSONArray("coordinates"));
        JSONArray valuesArray = json.optJSONArray("values");
        values = valuesArray != null ? valuesArray.toList() : null;
    }

    public String getDataType() {
        return dataType;
    }

    public List<String> getCoordinates() {
        return coordinates;
    }

    public List<Object> getValues() {
        return values;
    }
}

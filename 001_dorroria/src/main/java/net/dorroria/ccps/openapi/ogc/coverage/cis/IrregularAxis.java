/*
 * Reads an irregular grid axis from its JSON object into fields that only the constructor sets. A
 * missing axisLabel becomes an empty string, while a missing uomLabel or coordinate array becomes
 * null.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CIS 1.1 grid axis with its points listed one by one.
 */
public class IrregularAxis implements GridAxis {
    private String axisLabel;
    private String uomLabel;
    private List<Object> coordinates;

    public IrregularAxis(JSONObject json) {
        axisLabel = json.optString("axisLabel");
        uomLabel = json.optString("uomLabel", null);
        JSONArray coordinate = json.optJSONArray("coordinate");
        // toList turns nested JSON arrays and objects into Lists and Maps, so one coordinate may
        // be a number, a string or a nested collection.
        coordinates = coordinate != null ? coordinate.toList() : null;
    }

    public String getAxisLabel() {
        return axisLabel;
    }

    public String getUomLabel() {
        return uomLabel;
    }

    public List<Object> getCoordinates() {
        return coordinates;
    }
}

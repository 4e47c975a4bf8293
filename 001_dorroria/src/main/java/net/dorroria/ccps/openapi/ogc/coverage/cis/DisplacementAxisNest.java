/*
 * Reads an axis label, an SRS name, per-axis labels and units, and the inline coordinates from a
 * JSON object.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CIS 1.1 displacement with the displaced point coordinates given inline.
 */
public class DisplacementAxisNest implements DisplacementAxis {
    private String axisLabel;
    private String srsName;
    private List<String> axisLabels;
    private List<String> uomLabels;
    private List<Object> coordinates;

    public DisplacementAxisNest(JSONObject json) {
        // A missing label or SRS name gives an empty string. In DisplacementAxisNestRef, by
        // contrast, a missing fileReference gives null.
        axisLabel = json.optString("axisLabel");
        srsName = json.optString("srsName");
        // Both label lists go through JSONConverter.toStringArray, which receives null when the
        // key is absent.
        axisLabels = JSONConverter.toStringArray(json.optJSONArray("axisLabels"));
        uomLabels = JSONConverter.toStringArray(json.optJSONArray("uomLabels"));
        JSONArray coordinates = json.optJSONArray("coordinates");
        // Coordinates become nested plain lists, or null when absent.
        this.coordinates = coordinates != null ? coordinates.toList() : null;
    }

    public String getAxisLabel() {
        return axisLabel;
    }

    public String getSrsName() {
        return srsName;
    }

    public List<String> getAxisLabels() {
        return axisLabels;
    }

    public List<String> getUomLabels() {
        return uomLabels;
    }

    public List<Object> getCoordinates() {
        return coordinates;
    }
}

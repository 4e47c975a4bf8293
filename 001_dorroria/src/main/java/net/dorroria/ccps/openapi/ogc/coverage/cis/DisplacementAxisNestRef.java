/*
 * Reads the same labels and SRS name as DisplacementAxisNest, but keeps a file reference in place
 * of the coordinates.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

/**
 * CIS 1.1 displacement whose coordinates are held in a referenced file.
 */
public class DisplacementAxisNestRef implements DisplacementAxis {
    private String axisLabel;
    private String srsName;
    private List<String> axisLabels;
    private List<String> uomLabels;
    private String fileReference;

    public DisplacementAxisNestRef(JSONObject json) {
        axisLabel = json.optString("axisLabel");
        srsName = json.optString("srsName");
        axisLabels = JSONConverter.toStringArray(json.optJSONArray("axisLabels"));
        uomLabels = JSONConverter.toStringArray(json.optJSONArray("uomLabels"));
        // A missing reference reads as null, while a missing axisLabel or srsName reads as an
        // empty string.
        fileReference = json.optString("fileReference", null);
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

    public String getFileReference() {
        return fileReference;
    }
}

/*
 * Parses the grid limits object of a general grid: its type, spatial reference name and axis
 * labels, plus an axis list. The axis list is built element by element with the same type dispatch
 * that GeneralGrid uses. Unlike GeneralGrid, this class keeps "type" as plain text, so any value
 * is accepted.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridLimits {

    private String type;
    private String srsName;
    private List<String> axisLabels;
    private List<GridAxis> axes;

    public GridLimits(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        // A missing "type" gives an empty string here instead of an exception.
        this.type = json.optString("type");
        this.srsName = json.optString("srsName");
        this.axisLabels = JSONConverter.toStringArray(json.optJSONArray("axisLabels"));
        // The JSON key is "axis", while the field and its accessors use the name axes.
        this.axes = getAxisArray(json.optJSONArray("axis"));
    }

    private List<GridAxis> getAxisArray(JSONArray optJSONArray) {
        List<GridAxis> axisList = null;
        // A missing array yields null rather than an empty list.
        if (optJSONArray != null) {
            axisList = new ArrayList<>();
            for (int i = 0; i < optJSONArray.length(); i++) {
                axisList.add(getGridAxis(optJSONArray.getJSONObject(i)));
            }
        }
        return axisList;
    }

    private GridAxis getGridAxis(JSONObject json) {
        // A missing or unknown axis type throws IllegalArgumentException, so the default branch
        // only ever sees RegularAxis.
        GridAxis.Type type = GridAxis.Type.valueOf(json.optString("type"));
        switch (type) {
            case IndexAxis:
                return new IndexAxis(json);
            case IrregularAxis:
                return new IrregularAxis(json);
            default:
                return new RegularAxis(json);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrsName() {
        return srsName;
    }

    public void setSrsName(String srsName) {
        this.srsName = srsName;
    }

    public List<String> getAxisLabels() {
        return axisLabels;
    }

    public void setAxisLabels(List<String> axisLabels) {
        this.axisLabels = axisLabels;
    }

    public List<GridAxis> getAxes() {
        return axes;
    }

    public void setAxes(List<GridAxis> axes) {
        this.axes = axes;
    }
}

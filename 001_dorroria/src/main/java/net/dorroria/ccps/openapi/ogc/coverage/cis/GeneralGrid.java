/*
 * Turns a general grid JSON object into typed parts. parse reads the scalar fields and then hands
 * the axis array, the displacement object and the grid limits to helper methods. Each axis element
 * becomes an IndexAxis, IrregularAxis or RegularAxis, chosen by its "type" string, and the
 * displacement becomes a nest or a nest reference in the same way. Optional parts that are missing
 * leave their fields null.
 */
package net.dorroria.ccps.openapi.ogc.coverage.cis;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeneralGrid {

    /**
     * Only GeneralGridCoverage is accepted, so any other "type" text makes parse throw.
     */
    enum Type { GeneralGridCoverage}

    private Type type;
    private String id;
    private String srsName;
    private List<String> axisLabels;
    private List<GridAxis> axis;
    private DisplacementAxis displacement;
    private GridLimits gridLimits;

    public GeneralGrid(JSONObject json) {
        parse(json);

    }

    protected void parse(JSONObject json) {
        this.type = Type.valueOf(json.optString("type"));
        this.id = json.optString("id");
        this.srsName = json.optString("srsName");
        this.axisLabels = JSONConverter.toStringArray(json.optJSONArray("axisLabels"));
        this.axis = getAxisArray(json.optJSONArray("axis"));
        this.displacement = getDisplacementInfo(json.optJSONObject("displacement"));
        this.gridLimits = getGridLimits(json.optJSONObject("gridLimits"));
    }

    private GridLimits getGridLimits(JSONObject json) {
        // Returns null when "gridLimits" is absent or not an object; otherwise GridLimits parses
        // its own axis array.
        return json == null ? null : new GridLimits(json);
    }

    private DisplacementAxis getDisplacementInfo(JSONObject json) {
        if (json != null) {
            // A missing or unknown type throws IllegalArgumentException before either branch runs.
            DisplacementAxis.Type type = DisplacementAxis.Type.valueOf(json.optString("type"));
            if (DisplacementAxis.Type.DisplacementAxisNest.equals(type)) {
                return new DisplacementAxisNest(json);
            } else {
                return new DisplacementAxisNestRef(json);
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when "axis" is missing. Otherwise it returns one GridAxis
     * per element, in array order.
     */
    private List<GridAxis> getAxisArray(JSONArray optJSONArray) {
        List<GridAxis> axisList = null;
        if (optJSONArray != null) {
            axisList = new ArrayList<>();
            for (int i = 0; i < optJSONArray.length(); i++) {
                // getJSONObject throws JSONException if an element is not an object, so one bad
                // entry stops the whole parse.
                axisList.add(getGridAxis(optJSONArray.getJSONObject(i)));
            }
        }
        return axisList;
    }

    private GridAxis getGridAxis(JSONObject json) {
        GridAxis.Type type = GridAxis.Type.valueOf(json.optString("type"));
        switch (type) {
            case IndexAxis:
                return new IndexAxis(json);
            case IrregularAxis:
                return new IrregularAxis(json);
            // Only RegularAxis reaches here, because valueOf rejects any name outside the three
            // constants. For example, {"type":"RegularAxis"} lands here, while {"type":"regular"}
            // throws first.
            default:
                return new RegularAxis(json);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<GridAxis> getAxis() {
        return axis;
    }

    public void setAxis(List<GridAxis> axis) {
        this.axis = axis;
    }

    public DisplacementAxis getDisplacement() {
        return displacement;
    }

    public void setDisplacement(DisplacementAxis displacement) {
        this.displacement = displacement;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public GridLimits getGridLimits() {
        return gridLimits;
    }

    public void setGridLimits(GridLimits gridLimits) {
        this.gridLimits = gridLimits;
    }
}

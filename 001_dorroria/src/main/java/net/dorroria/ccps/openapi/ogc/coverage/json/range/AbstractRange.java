package net.dorroria.ccps.openapi.ogc.coverage.json.range;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

/**
 * Members shared by the CoverageJSON range kinds: the value data type, the axis names and the
 * shape along those axes.
 */
public abstract class AbstractRange implements Range {
    protected String type;
    protected String dataType;
    protected List<String> axisNames;
    protected List<Integer> shape;

    protected void parse(JSONObject jsonObject) {
        type = jsonObject.optString("type");
        dataType = jsonObject.optString("dataType");
        axisNames = JSONConverter.toStringArray(jsonObject.optJSONArray("axisNames"));
        shape = JSONConverter.toIntegerArray(jsonObject.optJSONArray("shape"));
    }

    public String getType() {
        return type;
    }

    public String getDataType() {
        return dataType;
    }

    public List<String> getAxisNames() {
        return axisNames;
    }

    public List<Integer> getShape() {
        return shape;
    }
}

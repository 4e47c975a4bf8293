/*
 * Holds the values array of a range object, parsed into one of three typed lists chosen by the
 * range's declared data type.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.range;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class NdArray extends AbstractRange {
    private List<Double> floatValues;
    private List<String> stringValues;
    private List<Integer> integerValues;

    public NdArray(JSONObject JSONObject) {
        parse(JSONObject);
    }

    /**
     * Runs the superclass parse first, then reads the values array. Only one list is filled and
     * the other two keep their previous values, which are null after construction.
     */
    protected void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        JSONArray valuesJSONArray = jsonObject.optJSONArray("values");
        // A data type of "string" or "integer" picks the matching list. Anything else falls
        // through to doubles, including "float", an unknown name or no data type at all.
        if("string".equals(dataType)) {
            stringValues = JSONConverter.toStringArray(valuesJSONArray);
        } else if("integer".equals(dataType)) {
            integerValues = JSONConverter.toIntegerArray(valuesJSONArray);
        } else {
            floatValues = JSONConverter.toDoubleArray(valuesJSONArray);
        }
    }

    public List<Double> getFloatValues() {
        return floatValues;
    }

    public void setFloatValues(List<Double> floatValues) {
        this.floatValues = floatValues;
    }

    public List<String> getStringValues() {
        return stringValues;
    }

    public void setStringValues(List<String> stringValues) {
        this.stringValues = stringValues;
    }

    public List<Integer> getIntegerValues() {
        return integerValues;
    }

    public void setIntegerValues(List<Integer> integerValues) {
        this.integerValues = integerValues;
    }
}

/*
 * Parses a coverage JSON document into an object tree. The string constructor builds a JSONObject,
 * and parse fills four fields in a fixed order: the type string, a Domain built from the domain
 * object, a parameters map and a ranges map. Both maps are keyed by JSON member names. Parameter
 * and range subtypes are chosen from what each entry contains.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.openapi.ogc.coverage.json.domain.Domain;
import net.dorroria.ccps.openapi.ogc.coverage.json.parameter.CategoricalParameter;
import net.dorroria.ccps.openapi.ogc.coverage.json.parameter.ContinuousParameter;
import net.dorroria.ccps.openapi.ogc.coverage.json.parameter.Parameter;
import net.dorroria.ccps.openapi.ogc.coverage.json.range.NdArray;
import net.dorroria.ccps.openapi.ogc.coverage.json.range.Range;
import net.dorroria.ccps.openapi.ogc.coverage.json.range.TiledNdArray;

import org.json.JSONObject;

public class Coverage {
    private String type;
    private Domain domain;
    private Map<String, Parameter> parameters;
    private Map<String, Range> ranges;

    public Coverage(String json) {
        parse(new JSONObject(json));
    }

    private void parse(JSONObject json) {
        // optString yields an empty string rather than null when type is missing.
        type = json.optString("type");
        // Domain reads its members without a null check, so a document without a domain object
        // fails here.
        domain = new Domain(json.optJSONObject("domain"));
        parameters = getParameterMap(json.optJSONObject("parameters"));
        ranges = getRangesMap(json.optJSONObject("ranges"));
    }

    private Map<String, Range> getRangesMap(JSONObject json) {
        // An absent ranges member leaves ranges null rather than an empty map.
        if (json != null) {
            Map<String, Range> params = new HashMap<>();
            for (String key : json.keySet()) {
                params.put(key, getRange(json.optJSONObject(key)));
            }
            return params;
        }
        return null;
    }

    private Range getRange(JSONObject json) {
        if (json != null) {
            // Enum valueOf throws IllegalArgumentException when type is missing or names no
            // Range.Type constant; NdArray and any other constant fall through to the NdArray
            // branch.
            Range.Type type = Range.Type.valueOf(json.optString("type"));
            switch (type) {
                case TiledNdArray:
                    return new TiledNdArray(json);
                case NdArray:
                default:
                    return new NdArray(json);
            }
        }
        return null;
    }

    private Map<String, Parameter> getParameterMap(JSONObject json) {
        Map<String, Parameter> params = new HashMap<>();
        // Unlike the ranges map, this expects the parameters object to exist; a null argument
        // throws NullPointerException on keySet.
        for (String key : json.keySet()) {
            params.put(key, getParameter(json.optJSONObject(key)));
        }
        return params;
    }

    private Parameter getParameter(JSONObject json) {
        // Only the presence of a unit key decides the subtype, whatever its value: an entry with
        // unit gives ContinuousParameter, one without gives CategoricalParameter.
        if (json.has("unit")) {
            return new ContinuousParameter(json);
        } else {
            return new CategoricalParameter(json);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Range> getRanges() {
        return ranges;
    }

    public void setRanges(Map<String, Range> ranges) {
        this.ranges = ranges;
    }

}

/*
 * Parses the domain part of a coverage document. parse reads the type as a CoverageType constant,
 * then the domainType string, an axes map keyed by axis name and an optional list of
 * reference-system connections. getAxesType chooses one Axis subtype for each axis object from the
 * keys it carries.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.openapi.ogc.coverage.json.refsystem.ReferenceSystemConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class Domain {
    private CoverageType type;
    private String domainType;
    private Map<String, Axis> axes;
    private List<ReferenceSystemConnection> references;

    public Domain(JSONObject json) {
        parse(json);
    }

    private void parse(JSONObject json) {
        // valueOf throws IllegalArgumentException if type is absent or is not a CoverageType name,
        // and the remaining fields are then never set.
        type = CoverageType.valueOf(json.optString("type"));
        domainType = json.optString("domainType");
        axes = getAxisMap(json.optJSONObject("axes"));
        references = getReferencesArray(json.optJSONArray("referencing"));
    }

    private Map<String, Axis> getAxisMap(JSONObject json) {
        Map<String, Axis> params = new HashMap<>();
        // The axes object must be present, because a null argument fails on keySet.
        for (String key : json.keySet()) {
            params.put(key, getAxesType(json.optJSONObject(key)));
        }
        return params;
    }

    private List<ReferenceSystemConnection> getReferencesArray(JSONArray jsonArray) {
        // An absent referencing member yields null, not an empty list; getJSONObject throws if an
        // element is not an object.
        if (jsonArray != null) {
            List<ReferenceSystemConnection> references = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                references.add(new ReferenceSystemConnection(jsonArray.getJSONObject(i)));
            }
            return references;
        }
        return null;
    }

    private List<Axis> getAxesArray(JSONArray jsonArray) {
        if (jsonArray != null) {
            List<Axis> axes = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                axes.add(getAxesType(jsonArray.getJSONObject(i)));
            }
            return axes;
        }
        return null;
    }

    private Axis getAxesType(JSONObject json) {
        // The checks run in order, so an axis with both start and dataType becomes a RegularAxis;
        // only objects with neither key become a BoundsAxis.
        if (json.has("start")) {
            return new RegularAxis(json);
        } else if (json.has("dataType")) {
            return new DataTypeAxis(json);
        } else {
            return new BoundsAxis(json);
        }
    }

    public Map<String, Axis> getAxes() {
        return axes;
    }

    public void setAxes(Map<String, Axis> axes) {
        this.axes = axes;
    }

    public CoverageType getType() {
        return type;
    }

    public void setType(CoverageType type) {
        this.type = type;
    }

    public String getDomainType() {
        return domainType;
    }

    public void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    public List<ReferenceSystemConnection> getReferences() {
        return references;
    }

    public void setReferences(List<ReferenceSystemConnection> references) {
        this.references = references;
    }

}

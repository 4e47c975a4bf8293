/*
 * Parameter subtype that carries a unit; Coverage chooses it whenever a unit key exists.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.parameter;

import org.json.JSONObject;

public class ContinuousParameter extends AbstractParameter {
    private Unit unit;

    public ContinuousParameter(JSONObject json) {
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Base fields are read first; the unit is then null only if its key is missing.
        super.parse(json);
        unit = json.has("unit") ? new Unit(json.optJSONObject("unit")) : null;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }
}

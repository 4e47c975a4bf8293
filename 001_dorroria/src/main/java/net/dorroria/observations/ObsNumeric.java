/*
 * Stores one numeric value with a unit string. It is serialized as "value" and "units", and shown
 * as the number followed directly by its translated unit.
 */
package net.dorroria.observations;

import net.dorroria.ccps.script.I18N;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An observation that has a single numeric value as a result.
 */
public class ObsNumeric extends Observation {

    private double value;
    /**
     * Defaults to empty, which still triggers a lookup of the bare "OBS_UNIT_" key.
     */
    private String units = "";

    public ObsNumeric() {
        setType(ObservationType.NUMERIC);
    }

    @Override
    public String getValueString() {
        // For example, 12.5 with units "C" and no translation gives "12.5C".
        return Double.toString(getValue()) + getUnitsDisplayString();
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getUnitsDisplayString() {
        if (units == null) return "";
        String unitsDisplay = I18N.getString("OBS_UNIT_" + getUnits());
        return unitsDisplay != null ? unitsDisplay : getUnits();
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        return super.asJSON()
                .put("value", value)
                .put("units", units);
    }

    @Override
    public void populateFromJSON(final JSONObject obj) throws JSONException {
        // Both keys are required, and org.json throws a JSONException when either one is missing.
        value = obj.getDouble("value");
        units = obj.getString("units");
    }

}

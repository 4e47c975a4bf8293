package net.dorroria.observations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An observation whose result is a whole number of occurrences.
 */
public class ObsCount extends Observation {

    private long value;

    public ObsCount() {
        setType(ObservationType.COUNT);
    }

    @Override
    public String getValueString() {
        return Long.toString(value);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        return super.asJSON().put("value", value);
    }

    @Override
    public void populateFromJSON(final JSONObject obj) throws JSONException {
        // "value" is required; getLong throws JSONException when it is missing.
        value = obj.getLong("value");
    }
}

package net.dorroria.observations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An observation containing a simple text field, in the absence of a better
 * (more structured) representation.
 */
public class ObsText extends Observation {

    private String value;

    public ObsText() {
        setType(ObservationType.TEXT);
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        // The JSON library drops a key put with null, so "value" is omitted while the text is
        // unset.
        return super.asJSON()
               .put("value", value);
    }

    @Override
    public void populateFromJSON(final JSONObject obj) throws JSONException {
        // A missing "value" keeps the current text, which may still be null for getValueString.
        if (obj != null && obj.has("value")) {
            value = obj.getString("value");
        }
    }

    @Override
    public String getValueString() {
        return value;
    }

    public void setValueString(String value) {
        this.value = value;
    }

}

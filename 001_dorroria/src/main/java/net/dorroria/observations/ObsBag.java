/*
 * Holds an observation whose value is a set of named entries that share one unit. It is serialized
 * as a JSON object under "value" and shown as one "key: value" line per entry.
 */
package net.dorroria.observations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dorroria.ccps.script.I18N;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An observation that has multiple objects.
 */
public class ObsBag extends Observation {

    private Map<String,Object> objects;
    private String units;

    public ObsBag () {
        setType(ObservationType.BAG);
        objects = new HashMap<>();
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Looks up the key "OBS_UNIT_" plus the units and falls back to the raw units when the lookup
     * gives null. With no units, the result is an empty string.
     */
    public String getUnitsDisplayString() {
        if (units == null) return "";
        String unitsDisplay = I18N.getString("OBS_UNIT_" + units);
        return unitsDisplay != null ? unitsDisplay : units;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        final JSONObject obj = new JSONObject(objects);

        final JSONObject toReturn = super.asJSON();
        toReturn.put("value", obj);
        if (units != null) {
            toReturn.put("units", units);
        }

        return toReturn;
    }

    @Override
    public void populateFromJSON(final JSONObject obj) throws JSONException {
        // The map is replaced, not merged. Only the "value" object is read, so units keeps its
        // prior value.
        objects = new HashMap<>();

        final JSONObject object = obj.getJSONObject("value");

        for (final Iterator<?> iterator = object.keys(); iterator.hasNext(); ) {
            final String key = String.valueOf(iterator.next());
            objects.put(key, object.get(key));
        }
    }

    @Override
    public String getValueString() {
        final StringBuilder sb = new StringBuilder();
        for (final Iterator<String> mapIterator = objects.keySet().iterator(); mapIterator.hasNext(); ) {
            final String key = mapIterator.next();
            // Units follow the value with no space: an entry speed 4 with units "kph" and no
            // translation gives "speed: 4kph". Lines follow the map's iteration order, which
            // HashMap does not fix.
            sb.append(key + ": " + objects.get(key).toString() + getUnitsDisplayString());
            if (mapIterator.hasNext()) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

}

/*
 * Groups other observations under one observation. Their full JSON is nested in a "related" array
 * and rebuilt through Observation.fromJSON, so any type can be nested, including further related
 * groups.
 */
package net.dorroria.observations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObsRelated extends Observation {

    private List<Observation> related;

    public ObsRelated() {
        setType(ObservationType.RELATED);
    }

    @Override
    public String getValueString() {
        // Each entry becomes a "meaning=value" line ended by a newline, including the last one. A
        // null list gives an empty string.
        final StringBuilder sb = new StringBuilder();
        if (getRelated() != null) {
            for (final Observation observation : getRelated()) {
                sb.append(observation.getMeaningDisplayString());
                sb.append("=");
                sb.append(observation.getValueString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public List<Observation> getRelated() {
        return related;
    }

    public void setRelated(List<Observation> contained) {
        this.related = contained;
    }

    @Override
    public JSONObject asJSON() throws JSONException {
        final JSONObject result = super.asJSON();
        // A null or empty list leaves the key out, so reading it back leaves related null rather
        // than empty.
        if (related != null && !related.isEmpty()) {
            final JSONArray jsonArray = new JSONArray();
            for (final Observation within : related) {
                jsonArray.put(within.asJSON());
            }
            result.put("related", jsonArray);
        }
        return result;
    }

    @Override
    public void populateFromJSON(final JSONObject obj) throws JSONException {
        // Without the key, the current list is kept unchanged.
        if (obj.has("related")) {
            final JSONArray within = obj.getJSONArray("related");
            if (within != null) {
                related = new ArrayList<>(within.length());
                for (int i = 0, n = within.length(); i < n; i++) {
                    related.add(Observation.fromJSON(within.getJSONObject(i)));
                }
            }
        }
    }

}

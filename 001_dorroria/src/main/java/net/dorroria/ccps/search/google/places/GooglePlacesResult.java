/*
 * Turns a places search JSON response into a status code and a list of result rows. Each row is
 * built by GooglePlacesResultRow from one element of the "results" array. populateFromJSON must
 * run before the getters return anything; until then both fields are null.
 */
package net.dorroria.ccps.search.google.places;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.google.geocoder.GeocoderResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesResult implements PopulatableFromJSON {
    private GeocoderResult.STATUS_CODE status;
    private List<ResultRow> results;

    public GeocoderResult.STATUS_CODE getStatus() {
        return status;
    }

    public List<ResultRow> getResults() {
        return results;
    }

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        if (obj.has("status")) {
            // A status string with no matching constant in the geocoder's enum makes valueOf throw
            // IllegalArgumentException, and the rows are then never read.
            status = GeocoderResult.STATUS_CODE.valueOf(obj.getString("status"));
        }
        if (obj.has("results")) {
            // The list is created only when the key is present, so a response without "results"
            // leaves getResults returning null rather than an empty list.
            results = new ArrayList<>();
            JSONArray resultsArray = obj.getJSONArray("results");
            if (resultsArray != null) {
                for (int i = 0; i < resultsArray.length(); i++) {
                    GooglePlacesResultRow googlePlacesResulttRow = new GooglePlacesResultRow();
                    googlePlacesResulttRow.populateFromJSON(resultsArray.getJSONObject(i));
                    results.add(googlePlacesResulttRow);
                }
            }
        }
    }
}

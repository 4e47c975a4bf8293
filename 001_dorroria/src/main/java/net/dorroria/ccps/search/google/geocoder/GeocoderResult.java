/*
 * Parses a geocoder reply into a status code and a list of rows, each a GeocoderResultRow filled
 * from one entry of the results array. A null object leaves both fields unset.
 */
package net.dorroria.ccps.search.google.geocoder;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.search.ResultRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderResult implements PopulatableFromJSON {

	public enum STATUS_CODE {
		OK, ZERO_RESULTS, OVER_QUERY_LIMIT, REQUEST_DENIED, INVALID_REQUEST
	}

	private STATUS_CODE status;
	private List<ResultRow> results;

	public STATUS_CODE getStatus() {
		return status;
	}

	public List<ResultRow> getResults() {
		return results;
	}
	
	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		if (obj != null) {
			if (obj.has("status")) {
				// valueOf throws IllegalArgumentException for a status string that is not a
				// STATUS_CODE constant.
				status = STATUS_CODE.valueOf(obj.getString("status"));
			}
			if (obj.has("results")) {
				// A new list replaces any earlier one, and an empty array gives an empty list. A
				// missing key leaves results as it was, which is null on first use.
				results = new ArrayList<>();
				JSONArray resultsArray =  obj.getJSONArray("results");
				if (resultsArray != null) {
					for (int i = 0; i < resultsArray.length(); i++) {
						GeocoderResultRow geocoderResultRow = new GeocoderResultRow();
						geocoderResultRow.populateFromJSON(resultsArray.getJSONObject(i));
						results.add(geocoderResultRow);
					}
				}
			}
		}	
	}
}

/*
 * Runs a keyword search against the Google geocoding web service and turns its JSON reply into
 * search rows. executeSearch builds the request path, then fetches and parses the reply through
 * GeocoderResult. It wraps the rows with this runner. shouldDisplayPinsOnMap asks for the hits to
 * be pinned on the map.
 */
package net.dorroria.ccps.search.google.geocoder;

import java.text.DecimalFormat;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

import org.json.JSONObject;

public class GeocoderRunner extends SearchRunner implements CCPSLoadable {
	private static final Logger LOG = LoggerFactory.getLogger();
	/**
	 * DecimalFormat is not thread-safe, so this shared instance is only used inside a synchronized
	 * block. The pattern prints up to eight decimals without an exponent, so 51.0 prints as "51".
	 */
	private static final DecimalFormat decimalFormater = new DecimalFormat("0.########");

	@Override
	public SearchResult executeSearch(SearchCriteria searchCriteria) {
		List<ResultRow> resultsRows = null;
		try {
			StringBuilder geocoderUrlBuilder = new StringBuilder();
			geocoderUrlBuilder.append("/maps/api/geocode/json?address="
					+ HTTPRequestHelper.urlEncode(searchCriteria.getKeyword()));
			if (searchCriteria.getAoi() != null) {
				Envelope envelope = searchCriteria.getAoi().getEnvelope();
				synchronized (decimalFormater) {
					// Writes the southwest and then the northeast corner as latitude,longitude,
					// taking Y as latitude and X as longitude.
					geocoderUrlBuilder.append("&bounds="
							+ HTTPRequestHelper.urlEncode(decimalFormater.format(envelope.getMinY()) + ","
									+ decimalFormater.format(envelope.getMinX()) + "|"
									+ decimalFormater.format(envelope.getMaxY()) + ","
									+ decimalFormater.format(envelope.getMaxX())));
				}
			}
			geocoderUrlBuilder.append(
					"&language=en&sensor=true&key=" + PropertyManager.getInstance().getPropertyValue("GOOGLE_API_KEY", ""));

			JSONObject jsonObject = JsonHelper.getJsonObject(HttpClientFactory.createHttpHost("https://maps.googleapis.com"),
					geocoderUrlBuilder.toString());
			GeocoderResult geocoderResult = new GeocoderResult();
			geocoderResult.populateFromJSON(jsonObject);
			resultsRows = geocoderResult.getResults();
		} catch (Exception e) {
			LOG.errorShowAlert(GeocoderRunner.class, "Failed to search geocoder.", e);
		}
		return new SearchResult(resultsRows, this);
	}

	@Override
	@ScriptCallable
	public boolean shouldDisplayPinsOnMap() {
		return true;
	}
}

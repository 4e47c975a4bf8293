/*
 * Runs a keyword search against the places web service. It builds a query path from the search
 * criteria, fetches JSON from the maps host, and parses it through GooglePlacesResult into rows
 * wrapped in a SearchResult. When an area of interest is given, its centroid becomes the search
 * location. The distance from the centroid to the envelope's max corner becomes the radius.
 */
package net.dorroria.ccps.search.google.places;

import java.text.DecimalFormat;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.http.HttpClientFactory;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.utils.math.MapMath;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;
import net.dorroria.ccps.search.google.geocoder.GeocoderRunner;

import org.json.JSONObject;

/**
 * Google places search runner.
 */
public class GooglePlacesRunner extends SearchRunner implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Prints up to eight fraction digits with no trailing zeros, so 12.5 gives "12.5" and 1/3
     * gives "0.33333333". DecimalFormat is not thread-safe, so this shared instance is locked
     * while formatting.
     */
    private static final DecimalFormat decimalFormater = new DecimalFormat("0.########");

    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {
        // Stays null when encoding, the request or parsing fails, or when no JSON comes back.
        List<ResultRow> resultsRows = null;

        try {
            StringBuilder placesUrlBuilder = new StringBuilder();
            placesUrlBuilder.append("/maps/api/place/search/json?keyword=" + HTTPRequestHelper.urlEncode(searchCriteria.getKeyword()));
            if (searchCriteria.getAoi() != null) {
                // Y goes first in the location pair and in the distance call, matching the
                // latitude,longitude order of the location parameter.
                Point centroid = searchCriteria.getAoi().getCentroid();
                Envelope envelope = searchCriteria.getAoi().getEnvelope();

                synchronized (decimalFormater) {
                    // The great-circle distance is cast to long, so its fraction is dropped;
                    // 1234.9 becomes "radius=1234".
                    placesUrlBuilder.append("&location=" + decimalFormater.format(centroid.getY()) + "," + decimalFormater.format(centroid.getX()) +
                            "&radius=" + (long) MapMath.greatCircleDistance(centroid.getY(), centroid.getX(), envelope.getMaxY(), envelope.getMaxX()));
                }
            }
            // The API key is read from the properties on every search, so a changed property takes
            // effect on the next call.
            placesUrlBuilder.append("&language=en&sensor=true&key=" + PropertyManager.getInstance().getPropertyValue("GOOGLE_API_KEY", ""));

            JSONObject jsonObject = JsonHelper.getJsonObject(HttpClientFactory.createHttpHost("https://maps.googleapis.com"), placesUrlBuilder.toString());

            if (jsonObject != null) {
                GooglePlacesResult googlePlacesResult = new GooglePlacesResult();
                googlePlacesResult.populateFromJSON(jsonObject);
                resultsRows = googlePlacesResult.getResults();
            }

        } catch (Exception e) {
            // Any exception, including an unknown status string, is logged with a user alert, and
            // the search still returns a result with null rows.
            LOG.errorShowAlert(GeocoderRunner.class, "Failed to search google places.", e);
        }

        // A SearchResult is always returned, even after a failure.
        return new SearchResult(resultsRows, this);
    }

    @ScriptCallable
    @Override
    public boolean shouldDisplayPinsOnMap() {
        return true;
    }
}

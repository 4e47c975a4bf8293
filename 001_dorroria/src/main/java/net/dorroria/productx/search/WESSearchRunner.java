/*
 * Runs a search by building a request path from the criteria, fetching a JSON array and turning
 * each element into a result row. The row count, each collection and the JSON filter from the
 * criteria are added as query parameters. The collection and filter values are URL-encoded. Any
 * failure is logged and alerted, and a result with the rows gathered so far is returned instead.
 */
package net.dorroria.productx.search;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.http.BasicCredentials;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executes a search query on the Web Events Service.
 */
public class WESSearchRunner extends SearchRunner implements CCPSLoadable {

    private static final Logger LOG = LoggerFactory.getLogger();

    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {
		List<ResultRow> resultRows = new ArrayList<ResultRow>();

		try {
			// Throws ClassCastException for other criteria types; the catch below then turns that
			// into an alert and an empty result.
			WESSearchCriteria wesSearchCriteria = (WESSearchCriteria) searchCriteria;

			StringBuilder queryString = new StringBuilder();

            queryString.append("/wes/px/wessearch/results?");

			if (wesSearchCriteria.getNumResults() != null) {
				queryString.append("maxRows=" + wesSearchCriteria.getNumResults());
			}
			if (wesSearchCriteria.getCollections() != null) {
				for (Object collection : wesSearchCriteria.getCollections()) {
					// Each collection adds its own repeated collection parameter with its
					// URL-encoded string value.
					queryString.append("&collection=" + HTTPRequestHelper.urlEncode(collection.toString()));
				}
			}

            // asJSON returns null when no area, duration or time range is set, and then the filter
            // parameter is left out.
            JSONObject filter = wesSearchCriteria.asJSON();
			if (filter != null) {
				queryString.append("&filter=" + HTTPRequestHelper.urlEncode(filter.toString()));
			}

            JSONArray jsonArray = JsonHelper.getJsonArray(BasicCredentials.HARDCODED_HOST, queryString.toString());
			if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    WESSearchResultRow wesSearchResultRow = new WESSearchResultRow();
					wesSearchResultRow.populateFromJSON(jsonArray.getJSONObject(i));
                    resultRows.add(wesSearchResultRow);
				}
			}

		} catch (Exception e) {
            LOG.errorShowAlert(WESSearchRunner.class, "Failed to run WESSearch.", e);
		}

        // A SearchResult is always returned, never null, even after an error.
        return (new SearchResult(resultRows, this));
    }

    @Override
    public boolean shouldDisplayPinsOnMap() {
        return false;
    }
}

/*
 * Searches the device overlay features held by the DeviceRetriever singleton and turns each one
 * that matches the search criteria into a DeviceResultRow. The returned SearchResult carries this
 * runner, so callers can ask it through shouldDisplayPinsOnMap whether to pin results on the map,
 * and it always answers false.
 */
package net.dorroria.observations;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchCriteriaMatcher;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;
import net.dorroria.productx.observations.DeviceFeature;
import net.dorroria.productx.observations.DeviceRetriever;

public class PXDeviceRunner extends SearchRunner implements CCPSLoadable {

    /* (non-Javadoc)
     * @see net.dorroria.ccps.search.SearchRunner#executeSearch(net.dorroria.ccps.search.SearchCriteria)
     */
    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {
        List<ResultRow> resultRows = new ArrayList<ResultRow>();
        // A null list from the retriever gives an empty result rather than an exception.
        List<DeviceFeature> deviceFeatures = DeviceRetriever.getInstance().getDeviceOverlayItems();

        if (deviceFeatures != null) {
            for (DeviceFeature deviceFeature : deviceFeatures) {
                // Title and description are handed to SearchCriteriaMatcher together as one array,
                // and the matcher decides how each is weighed.
                if (SearchCriteriaMatcher.matches(new String[]{deviceFeature.getTitle().toString(), deviceFeature.getDescription()}, searchCriteria)) {
                    resultRows.add(new DeviceResultRow(deviceFeature));
                }
            }
        }

        return new SearchResult(resultRows, this);
    }

    @Override
    @ScriptCallable
    public boolean shouldDisplayPinsOnMap() {
        // Device results are listed without map pins.
        return false;
    }

}

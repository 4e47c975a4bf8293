/*
 * Runs a text search over the cached locations of the PXLocationFeatureSource singleton and wraps
 * each match as a LocationResultRow. It reads through getLocations(), so a search can trigger a
 * database reload when the cache is dirty; a null cache yields an empty result. The results are
 * reported as not shown as map pins.
 */
package net.dorroria.productx.obj.panel.map.overlay.feature.location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Feature;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchCriteriaMatcher;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

public class PXLocationRunner extends SearchRunner implements CCPSLoadable {

    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {
        List<ResultRow> resultRows = new ArrayList<>();
        Collection<Feature> locationFeatures = PXLocationFeatureSource.getInstance().getLocations();
        if (locationFeatures != null) {
            for (Feature locationFeature : locationFeatures) {
                // The cast holds because the source stores only Location objects.
                Location location = (Location) locationFeature;
                // The title and the description are the only text the criteria are matched
                // against.
                if (SearchCriteriaMatcher.matches(new CharSequence[] {
                        location.getTitle().toString(),
                        location.getDescription()
                }, searchCriteria)) {
                    resultRows.add(new LocationResultRow(location));
                }
            }
        }
        return new SearchResult(resultRows, this);
    }

    @ScriptCallable
    @Override
    public boolean shouldDisplayPinsOnMap() {
        return false;
    }
}

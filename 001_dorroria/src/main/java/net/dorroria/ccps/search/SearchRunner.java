package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

/**
 * One source of search results; Searcher runs a list of them in parallel.
 */
public abstract class SearchRunner implements CCPSLoadable {

    /**
     * Runs the search for the given criteria; may return null when there is nothing to search.
     */
    public abstract SearchResult executeSearch(SearchCriteria searchCriteria);

    /**
     * @return true if the rows of this runner are shown as pins on the map
     */
    @ScriptCallable
    public abstract boolean shouldDisplayPinsOnMap();
}

/*
 * Runs a set of search runners in parallel for one criteria object, hands their results to a
 * script callback, and builds located-coordinate results. executeSearches blocks the caller. It
 * submits one task per runner to a bounded pool, waits for the pool to drain, and then gathers the
 * results in the runners' original order before invoking the callback once.
 */
package net.dorroria.ccps.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dorroria.ccps.CCPSThreadPoolExecutor;
import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.function.FunctionBasedCallback;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class Searcher implements CCPSLoadable {
    private static final Logger LOG = LoggerFactory.getLogger();
    public static final int MINUTES_TO_SECONDS = 60;

    /**
     * Executes searches and passes the collected results to the callback
     */
    @ScriptCallable
    public static void executeSearches(final List<SearchRunner> searchRunners, final SearchCriteria searchCriteria, final FunctionBasedCallback functionBasedCallback) {
        if( searchRunners == null ) {
            return;
        }
        // We'll add these local searches to a threadpool and execute with a limited amount of parallelism
        final int maxSearchThreads = PropertyManager.integerValueForKey("MAX_SEARCH_THREADS", Integer.valueOf(4));
        CCPSThreadPoolExecutor threadPoolExecutor = new CCPSThreadPoolExecutor("Searcher", maxSearchThreads, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        final HashMap<SearchRunner, SearchResult> searchResultsMap = new HashMap<>();
        for( final SearchRunner searchRunner : searchRunners ) {
            threadPoolExecutor.execute( new Runnable() {
                @Override
                public void run() {
                    SearchResult searchResult = searchRunner.executeSearch( searchCriteria );
                    // Worker threads write concurrently, so each put is serialized on the map.
                    synchronized (searchResultsMap) {
                        searchResultsMap.put( searchRunner, searchResult );
                    }
                }
            } );
        }
        // Shutdown and wait for all our searches to complete
        try {
            threadPoolExecutor.shutdown();
            // Waits up to 10 * 60 = 600 seconds. A runner still running after that, or one whose
            // task threw, has no entry in the map.
            threadPoolExecutor.awaitTermination( 10 * Searcher.MINUTES_TO_SECONDS, TimeUnit.SECONDS );
        } catch( InterruptedException e ) {
            LOG.errorShowAlert( Searcher.class, "Failed to wait for local seaches to finish.", e );
        }
        final List<SearchResult> searchResults = new ArrayList<>();
        // Iterating the input list keeps the result order stable and drops null results. A runner
        // listed twice runs twice, but its single map entry is added twice.
        for( SearchRunner searchRunner : searchRunners ) {
            SearchResult searchResult = searchResultsMap.get( searchRunner );
            if( searchResult != null ) {
                searchResults.add( searchResult );
            }

        }
        if( functionBasedCallback != null ) {
            // The callback receives a single argument, the list, which may be empty.
            functionBasedCallback.setArgs(new Object[]{searchResults});
            functionBasedCallback.finished();
        }
    }

    @ScriptCallable
    public static LocateCoordinateResult locateCoordinate(final Point point) {
        return new LocateCoordinateResult(point);
    }
}

/*
 * Pairs the rows that one search runner produced with that runner. On construction, the runner is
 * set on every row so each row can reach its origin; a null row list is kept as null.
 */
package net.dorroria.ccps.search;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;

public class SearchResult {
    private SearchRunner runner;
    private List<ResultRow> resultRows;

    public SearchResult(List<ResultRow> resultRows, SearchRunner runner) {
        if( resultRows != null ) {
            for( ResultRow resultRow : resultRows ) {
                resultRow.setRunner( runner );
            }
        }
        this.resultRows = resultRows;
        this.runner = runner;
    }

    @ScriptCallable
    public List<ResultRow> getResultRows() {
        return resultRows;
    }

    @ScriptCallable
    public SearchRunner getRunner() {
        return runner;
    }
}

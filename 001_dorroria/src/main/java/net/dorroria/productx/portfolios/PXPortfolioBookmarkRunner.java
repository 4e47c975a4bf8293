/*
 * Searches the bookmarks of the portfolio stored in Global under "SelectedPortfolio". Each
 * bookmark's title and URL are matched against the criteria, and each match is wrapped in a row. A
 * missing or null selected portfolio gives an empty result, and results never put pins on the map.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.loadables.CCPSLoadable;
import net.dorroria.ccps.search.ResultRow;
import net.dorroria.ccps.search.SearchCriteria;
import net.dorroria.ccps.search.SearchCriteriaMatcher;
import net.dorroria.ccps.search.SearchResult;
import net.dorroria.ccps.search.SearchRunner;

public class PXPortfolioBookmarkRunner extends SearchRunner implements CCPSLoadable {


    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {
        List<ResultRow> resultRows = new ArrayList<ResultRow>();
        if (Global.containsKey("SelectedPortfolio")) {
            Portfolio portfolio = (Portfolio) Global.get("SelectedPortfolio");
            if(portfolio != null){
                List<net.dorroria.productx.portfolios.BookmarkPO> bookmarks = portfolio.getBookmarks();
                for(BookmarkPO bookmark : bookmarks){
                    // Title and URL form the only fields tested, so a criterion that hits either
                    // one includes the bookmark.
                    if(SearchCriteriaMatcher.matches(new String[]{bookmark.getTitle(), bookmark.getUrl()}, searchCriteria)){
                        resultRows.add(new PxBookmarkPORow(bookmark));
                    }
                }
            }
        }
        return new SearchResult(resultRows, this);
    }

    @Override
    @ScriptCallable
    public boolean shouldDisplayPinsOnMap(){
        return false;
    }
}

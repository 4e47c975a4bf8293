/*
 * Searches the files of the portfolio stored in Global under "SelectedPortfolio". Each file's
 * title, description and content type are matched against the criteria, and each match is wrapped
 * in a row. A missing portfolio or a null file list gives an empty result, and results never put
 * pins on the map.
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

public class PXPortfolioFileRunner extends SearchRunner implements CCPSLoadable {


    @Override
    public SearchResult executeSearch(SearchCriteria searchCriteria) {
        List<ResultRow> resultRows = new ArrayList<ResultRow>();
        if (Global.containsKey("SelectedPortfolio")) {
            Portfolio portfolio = (Portfolio) Global.get("SelectedPortfolio");
            if(portfolio != null){
                List<FilePO> files = portfolio.getFiles();
                if(files != null){
                    for(FilePO file : files){
                        // The title is converted with toString while the other two fields are
                        // passed as they are.
                        if(SearchCriteriaMatcher.matches(new String[]{file.getTitle().toString(), file.getDescription(), file.getContentType()}, searchCriteria)){
                            resultRows.add(new PxFilePoRow(file));
                        }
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

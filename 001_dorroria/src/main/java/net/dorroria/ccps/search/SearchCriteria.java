/*
 * Holds a search keyword and an area-of-interest geometry. Scripts fill it through the
 * ScriptCallable setters, and Java search code reads it; for example, SearchCriteriaMatcher reads
 * the keyword.
 */
package net.dorroria.ccps.search;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

public class SearchCriteria implements CCPSLoadable {
    private String keyword;
    private Geometry aoi;

    public String getKeyword() {
        return keyword;
    }

    @ScriptCallable
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Geometry getAoi() {
        return aoi;
    }

    @ScriptCallable
    public void setAoi(Geometry aoi) {
        this.aoi = aoi;
    }
}

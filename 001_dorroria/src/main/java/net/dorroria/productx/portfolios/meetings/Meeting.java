package net.dorroria.productx.portfolios.meetings;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A meeting of a portfolio, as /wes/px/pf/{id}/meetings lists it.
 */
public class Meeting implements CCPSLoadable {

    private final String title;

    /**
     * A missing title stays null.
     */
    public Meeting(JSONObject obj) {
        title = obj.optString("title", null);
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }
}

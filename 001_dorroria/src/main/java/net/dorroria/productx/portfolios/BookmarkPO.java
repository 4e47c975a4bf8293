package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark (titled web address) kept in a portfolio.
 */
public class BookmarkPO extends PortfolioObject {

    private String title;
    private String url;
    private String description;

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        // A null object leaves all fields unchanged; a missing key sets its field to null.
        if (obj != null) {
            title = obj.optString("title", null);
            url = obj.optString("url", null);
            description = obj.optString("description", null);
        }
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ScriptCallable
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

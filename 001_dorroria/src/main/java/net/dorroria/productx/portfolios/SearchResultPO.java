/*
 * Wraps a WESSearchResultRow so that a search result can sit in a portfolio and be shown and
 * selected on the map as a feature. populateFromJSON creates a new row each time, and the feature
 * methods delegate to it. Those delegating methods therefore throw NullPointerException if called
 * before populateFromJSON.
 */
package net.dorroria.productx.portfolios;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.productx.search.WESSearchResultRow;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultPO extends PortfolioObject implements DisplayableFeature, FunctionSelectFeature {

    /**
     * Replaced, not updated, on each populateFromJSON call, so state set on the old row, such as
     * the feature-selected function, is dropped with it.
     */
    private WESSearchResultRow wesSearchResultRow = null;

    @ScriptCallable
    public WESSearchResultRow getResultRow() {
        return wesSearchResultRow;
    }

    @Override
    public void populateFromJSON(JSONObject obj) throws JSONException {
        wesSearchResultRow = new WESSearchResultRow();
        wesSearchResultRow.populateFromJSON(obj);

    }

    @Override
    public BufferedGeometry getBufferedGeometry() {
        return wesSearchResultRow.getBufferedGeometry();
    }

    @Override
    @ScriptCallable
    public Style getStyle() {
        return wesSearchResultRow.getStyle();
    }

    @Override
    public Style getFallbackStyle() {
        return wesSearchResultRow.getFallbackStyle();
    }

    @Override
    public boolean isDisplayable() {
        return wesSearchResultRow.isDisplayable();
    }

    /**
     * Returns null for every key; none of the row's data is exposed through this method.
     */
    @Override
    public String getData(String string) {
        return null;
    }

    @Override
    public String getId() {
        return wesSearchResultRow.getId();
    }

    @Override
    @ScriptCallable
    public CharSequence getTitle() {
        return wesSearchResultRow.getTitle();
    }

    @Override
    @ScriptCallable
    public CharSequence getDescription() {
        return wesSearchResultRow.getDescription();
    }

    @Override
    @ScriptCallable
    public void displayFeature() {
        wesSearchResultRow.displayFeature();
    }

    @Override
    public boolean isCacheable() {
        return wesSearchResultRow.isCacheable();
    }


    @Override
    public void setFeatureSelectedFunction(String string) {
        wesSearchResultRow.setFeatureSelectedFunction(string);
    }

    @ScriptCallable
    public Image getImage() {
        return wesSearchResultRow.getGeoImage();
    }

    /**
     * The summary is simply the row's title, so the two always match.
     */
    @Override
    @ScriptCallable
    public CharSequence getSummary() {
        return getTitle();
    }

}

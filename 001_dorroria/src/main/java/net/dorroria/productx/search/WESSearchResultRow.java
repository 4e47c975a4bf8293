/*
 * Holds one search result parsed from a JSON object and lets it act as a map feature and a
 * selectable row. populateFromJSON copies each field only when its key is present. It also sets
 * the inherited name from the title and the description from the collection title. The map image
 * is built lazily from the overview URL and cached, and the style wraps that image. Selecting a
 * row shows the map balloon when the result has geometry. Otherwise it calls the script function
 * registered through setFeatureSelectedFunction.
 */
package net.dorroria.productx.search;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.MapPanel;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.search.ResultRow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Datastructure and control for search results from the Web Events Service.
 */

public class WESSearchResultRow extends ResultRow implements PopulatableFromJSON, DisplayableFeature, FunctionSelectFeature {

	/**
	 * Returned by both getResultId and getId.
	 */
	private String recordId;
    private String title;
    private String overviewUrl;
    private String collectionId;
    private String thumbnailUrl;
    private String metadataUrl;
    private String collectionTitle;
    private List<Object> metadata;
    private Boolean isGeorectified;
    /**
     * Starts false so isOrderable answers false when the JSON has no orderable flag.
     */
    private Boolean orderable = false;
    /**
     * When false, getStyle builds no style, so the feature is drawn without the overview image.
     */
    private boolean geoImageEnabled = true;

    private String featuredSelectedFunctionId;
    private Style style;
    private Image geoImage;

	private static final String RECORD_ID_ID = "recordId";
    private static final String TITLE_ID = "title";
    private static final String GEOMETRY_ID = "geometry";
    private static final String OVERVIEW_URL_ID = "overviewUrl";
    private static final String COLLECTION_ID_ID = "collectionId";
    private static final String THUMBNAIL_URL_ID = "thumbnailUrl";
    private static final String METADATA_URL_ID = "metadataUrl";
    private static final String COLLECTION_TITLE_ID = "collectionTitle";
    private static final String METADATA_ID = "metadata";
    private static final String IS_GEORECTIFIED_ID = "isGeorectified";
    private static final String IS_ORDERABLE_ID = "isOrderable";

    /**
     * @return the unique id for this result
     */
    @ScriptCallable
    public String getResultId() {
        return recordId;
    }

    @ScriptCallable
    public String getOverviewUrl() {
        return overviewUrl;
    }

    @ScriptCallable
    public String getCollectionId() {
        return collectionId;
    }

    @ScriptCallable
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @ScriptCallable
    public String getMetadataUrl() {
        return metadataUrl;
    }

    @ScriptCallable
    public String getCollectionTitle() {
        return collectionTitle;
    }

    @ScriptCallable
    public List<Object> getMetadata() {
        return metadata;
    }


    @ScriptCallable
    public void setGeoImageEnabled(boolean geoImageEnabled) {
        this.geoImageEnabled = geoImageEnabled;
        // Clears the cached style so getStyle rebuilds it, or returns null, under the new setting.
        // The cached geoImage is kept.
        style = null;
    }

    @ScriptCallable
    public boolean isGeoImageEnabled() {
        return geoImageEnabled;
    }

    /**
     * @return true if the result represents and orderable dataset.
     */
    @ScriptCallable
    public Boolean isOrderable() {
        return orderable;
    }

    /**
     * Keys missing from obj leave the current values alone, and a null obj changes nothing. A
     * present key with the wrong type throws JSONException.
     */
    public void populateFromJSON(JSONObject obj) throws JSONException {
        if (obj != null) {
            if (obj.has(RECORD_ID_ID)) {
                recordId = obj.getString(RECORD_ID_ID);
            }
            if (obj.has(TITLE_ID)) {
                title = obj.getString(TITLE_ID);
                // Name is set from the title, and getTitle and getSummary read it back through
                // getName.
                setName(title);
            }
            if (obj.has(GEOMETRY_ID)) {
                setGeometry(Geometry.fromJSON(obj.getJSONObject(GEOMETRY_ID)));
            }
            // An empty overview URL is ignored and keeps overviewUrl null, so getStyle builds no
            // image style for it.
            if (obj.has(OVERVIEW_URL_ID) && !obj.getString(OVERVIEW_URL_ID).isEmpty()) {
                overviewUrl = obj.getString(OVERVIEW_URL_ID);
                // switch getObject requests from blocking=false to blocking=true
                if (overviewUrl != null && overviewUrl.contains("getObject?")) {
                    // Only the first "blocking=false" is replaced, and only in URLs that contain
                    // "getObject?".
                    overviewUrl = overviewUrl.replaceFirst("blocking=false", "blocking=true");
                }
            }
            if (obj.has(COLLECTION_ID_ID)) {
                collectionId = obj.getString(COLLECTION_ID_ID);
            }
            if (obj.has(THUMBNAIL_URL_ID)) {
                // Unlike the overview URL, an empty thumbnail URL is stored as given.
                thumbnailUrl = obj.getString(THUMBNAIL_URL_ID);
                // switch getObject requests from blocking=false to blocking=true
                if (thumbnailUrl != null && thumbnailUrl.contains("getObject?")) {
                    thumbnailUrl = thumbnailUrl.replaceFirst("blocking=false", "blocking=true");
                }
            }
            if (obj.has(METADATA_URL_ID)) {
                metadataUrl = obj.getString(METADATA_URL_ID);
            }
            if (obj.has(COLLECTION_TITLE_ID)) {
                collectionTitle = obj.getString(COLLECTION_TITLE_ID);
                // Example: a collectionTitle of C gives the description "Search result from C.".
                setDescription("Search result from " + collectionTitle + ".");
            }
            if (obj.has(METADATA_ID)) {
                metadata = JSONConverter.convert(obj.getJSONArray(METADATA_ID));
            }
            if (obj.has(IS_GEORECTIFIED_ID)) {
                isGeorectified = obj.getBoolean(IS_GEORECTIFIED_ID);
            }
            if (obj.has(IS_ORDERABLE_ID)) {
                orderable = obj.getBoolean(IS_ORDERABLE_ID);
            }
        }
    }

    /**
     * Shows the map balloon, and display the feature if no geometry.
     */
    @ScriptCallable
    public void rowSelected() {
        if (getGeometry() != null) {
            // With geometry, the map panel on display shows the balloon; without it, the result is
            // handed to the selection function instead.
            MapPanel.getDisplayedMapPanel().showBalloonForFeature(this);
        } else {
            displayFeature();
        }
    }

    @ScriptCallable
    public BufferedGeometry getBufferedGeometry() {
        return new BufferedGeometry(getGeometry());
    }

    @ScriptCallable
    public Style getStyle() {
        // The style is created once and reused until setGeoImageEnabled clears it. It stays null
        // while the image is disabled or there is no overview URL.
        if (style == null && geoImageEnabled && overviewUrl != null) {
            style = new Style(getGeoImage());
        }
        return style;
    }

    @ScriptCallable
    public Image getGeoImage() {

        if (geoImage == null) {
            // A missing georectified flag is treated as false.
            boolean georectified = isGeorectified != null? isGeorectified : false;
            geoImage = new Image(new ExternalUrl(overviewUrl, false));
            // Only images that are not georectified get the result's geometry attached, since a
            // georectified image carries its own placement.
            if (!georectified && getGeometry() != null) {
                geoImage.setGeometry(getGeometry());
            }
        }

        return geoImage;
    }


	@Override
    public Style getFallbackStyle() {
        return null;
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    @Override
    public String getId() {
        return recordId;
    }

    @ScriptCallable
    public CharSequence getTitle() {
        return getName();
    }

    @ScriptCallable
    public void displayFeature() {
        // Does nothing until a function id is set through setFeatureSelectedFunction.
        if (featuredSelectedFunctionId != null) {
            Functions.callFunction(featuredSelectedFunctionId, this);
        }
    }
    
	@Override
	public void setFeatureSelectedFunction(String featuredSelectedFunctionId) {
		this.featuredSelectedFunctionId = featuredSelectedFunctionId;
	}

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public String getData(String dataName) {
        return null;
    }

    @ScriptCallable
    public CharSequence getSummary() {
        return getTitle();
    }


}

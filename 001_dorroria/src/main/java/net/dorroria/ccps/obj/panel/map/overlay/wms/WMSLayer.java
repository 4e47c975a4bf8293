/*
 * Holds one WMS layer as described by the capabilities JSON: its name, title, description,
 * queryable and live flags, feature UUID, style names and supported coordinate systems.
 * populateFromJSON fills these fields, where each key overwrites a field only when it is present.
 * The style and CRS lists are appended to rather than replaced. supportsCrs checks a given SRS
 * against the parsed list.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMSLayer extends Layer {

    private String name;
    private String title;
    private String description;
    private String featureUUID;
    private boolean queryable;
    private boolean live;
    private List<String> styles = new LinkedList<>();
    private List<SRS> supportedCrss = new LinkedList<>();

    private static final String NAME_KEY = "name";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String QUERYABLE_KEY = "queryable";
    private static final String LIVE_KEY = "live";
    private static final String UUID_KEY = "FeatureUUID";
    private static final String STYLES_KEY = "styles";
	private static final String STYLE_NAME_KEY = "name";
	private static final String SUPPORTED_CRSS_KEY = "supportedCrss";
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIdentifier() {
        // The layer name serves as the identifier, so a layer with no name key has a null
        // identifier.
        return getName();
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean getQueryable() {
        return queryable;
    }

    public boolean getLive() {
        return live;
    }

    /**
     * This returns the live list, so changes made by callers show up in the layer.
     */
    public List<String> getStyles() {
        return styles;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * This replaces the list reference; a later populateFromJSON appends its style names to the
     * list passed in here.
     */
    public void setStyles(List<String> styles) {
        this.styles = styles;
    }

    public List<SRS> getSupportedCrss() {
        return supportedCrss;
    }

    public void addSupportedCrs(SRS srs) {
        supportedCrss.add(srs);
    }

    /**
     * Returns true only if the passed in SRS matches one of the listed supported SRS in the layer
     * @param srs The SRS to test for support
     * @return Returns true if the srs passed in is supported
     */
    public boolean supportsCrs(SRS srs) {
        // Each entry is compared through matches on the argument's string form, not through
        // equals. An empty list gives false, and a null argument throws on toString.
        for (SRS supportedSrs:supportedCrss) {
            if (supportedSrs.matches(srs.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void populateFromJSON(JSONObject jsonObj) throws JSONException {
        // A null object leaves every field unchanged. Keys that are missing keep their previous
        // values, such as false for the flags and null for the strings.
        if (jsonObj != null) {
            if (jsonObj.has(NAME_KEY)) {
                name = jsonObj.getString(NAME_KEY);
            }
            if (jsonObj.has(TITLE_KEY)) {
                title = jsonObj.getString(TITLE_KEY);
            }
            if (jsonObj.has(DESCRIPTION_KEY)) {
                description = jsonObj.getString(DESCRIPTION_KEY);
            }
            if (jsonObj.has(QUERYABLE_KEY)) {
                queryable = jsonObj.getBoolean(QUERYABLE_KEY);
            }
            if (jsonObj.has(LIVE_KEY)) {
                live = jsonObj.getBoolean(LIVE_KEY);
            }
            if (jsonObj.has(UUID_KEY)) {
                featureUUID = jsonObj.getString(UUID_KEY);
            }
            // Style names are appended to the existing list, so populating the same layer twice
            // lists each style twice.
            if (jsonObj.has(STYLES_KEY)) {
                JSONArray stylesJsonArray = jsonObj.getJSONArray(STYLES_KEY);
                if (stylesJsonArray != null) {
                    for (int i = 0; i < stylesJsonArray.length(); i++) {
                        JSONObject styleJsonObject = stylesJsonArray.getJSONObject(i);
                        // Only style objects that carry a name key contribute. A non-object
                        // element makes getJSONObject throw JSONException.
                        if (styleJsonObject != null && styleJsonObject.has(STYLE_NAME_KEY)) {
                            styles.add(styleJsonObject.getString(STYLE_NAME_KEY));
                        }
                    }
                }
            }
            if (jsonObj.has(SUPPORTED_CRSS_KEY)) {
                JSONArray crsJsonArray = jsonObj.getJSONArray(SUPPORTED_CRSS_KEY);
                if (crsJsonArray != null) {
                    for (int i=0; i<crsJsonArray.length(); i++) {
                        // Each CRS string is turned into an SRS through SRS.valueOf and appended
                        // in array order, so repeated population adds duplicates.
                        supportedCrss.add(SRS.valueOf(crsJsonArray.getString(i)));
                    }
                }
            }
        }
    }

    public String getFeatureUUID() {
        return featureUUID;
    }

    public void setFeatureUUID(String featureUUID) {
        this.featureUUID = featureUUID;
    }
}

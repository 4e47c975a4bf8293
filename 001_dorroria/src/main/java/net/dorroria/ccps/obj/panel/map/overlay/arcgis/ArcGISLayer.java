package net.dorroria.ccps.obj.panel.map.overlay.arcgis;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layer entry from a service's layers array, filled by populateFromJSON.
 */
public class ArcGISLayer extends Layer {

    private static final Logger LOG = LoggerFactory.getLogger();
    // Fields
    private String identifier;
    private String title;
    private String description;
    private String name;
    private boolean queryable;
    private boolean live;
    private List<String> styles = new ArrayList<String>();
    private List<SRS> supportedCrss = new ArrayList<SRS>();

    // JSON Keys
    private static final String NAME_KEY = "name";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String QUERYABLE_KEY = "queryable";
    private static final String LIVE_KEY = "live";
    private static final String STYLES_KEY = "styles";
    private static final String STYLE_NAME_KEY = "name";
    private static final String SUPPORTED_CRSS_KEY = "supportedCrss";

    /**
     * @return the identifier
     */
    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the title
     */
    @ScriptCallable
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the description
     */
    @ScriptCallable
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the name of the layer to be displayed on the map
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return whether the map is queryiable or not
     */
    public boolean getQueryable() {
        return queryable;
    }

    /**
     * @return whether the map is live or not
     */
    public boolean getLive() {
        return live;
    }

    /**
     * @return a list of styles
     */
    public List<String> getStyles() {
        return styles;
    }

    /**
     * @param name the name of the layer
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param queryable whether to make the layer queryable or not
     */
    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    /**
     * @param live whether to set the layer live or not
     */
    public void setLive(boolean live) {
        this.live = live;
    }

    /**
     * @param styles a list of styles
     */
    public void setStyles(List<String> styles) {
        // The list is kept by reference, and later calls to populateFromJSON append style names
        // into it.
        this.styles = styles;
    }

    /**
     * @return a list of supported coordinate systems
     */
    public List<SRS> getSupportedCrss() {
        return supportedCrss;
    }

    /**
     *
     * @param srs SRS to add
     */
    public void addSupportedCrs(SRS srs) {
        supportedCrss.add(srs);
    }

    /**
     * @param crs the coordinate reference system
     * @return whether the coordinate system is supported or not
     */
    public boolean supportsCrs(SRS crs) {
        for (SRS supportedSrs : supportedCrss) {
            // Matching is done against the string form of the requested CRS, not by object
            // equality.
            if (supportedSrs.matches(crs.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param serviceCapabilities the capabilities whose url the tile url is based on
     * @param tileMatrix the level of the tile
     * @param curCol the tile column
     * @param curRow the tile row
     * @return a replaced get tile template string
     */
    public String getReplacedGetTileTemplate(ArcGISCapabilities serviceCapabilities, String tileMatrix, int curCol,
                                             int curRow) {
        // Arg diagram: z, y, x

        String url = serviceCapabilities.getCapabilitiesUrl() + "/tile/" + tileMatrix + "/" + curRow + "/" + curCol;

        // Path order is level, row, column. For example, level 3, row 5, column 7 gives
        // "<capabilities url>/tile/3/5/7".
        return url;
    }

    /**
     * @param jsonObj JSON object parameters for the layer
     * @throws JSONException JSON error
     */
    @Override
    public void populateFromJSON(JSONObject jsonObj) throws JSONException {
        if (jsonObj != null) {
            // A numeric "id" is required. If it is absent, getInt throws before any other field is
            // read.
            this.identifier = Integer.toString(jsonObj.getInt("id"));

            if (jsonObj.has(NAME_KEY)) {
                this.name = jsonObj.getString(NAME_KEY);
            }

            // name is read first so it can serve as the fallback title. If both keys are absent,
            // title becomes null.
            if (jsonObj.has(TITLE_KEY)) {
                this.title = jsonObj.getString(TITLE_KEY);
            } else {
                this.title = name;
            }

            if (jsonObj.has(DESCRIPTION_KEY)) {
                this.description = jsonObj.getString(DESCRIPTION_KEY);
            }

            // Absent flags leave the current values unchanged, which are false on a new layer.
            if (jsonObj.has(QUERYABLE_KEY)) {
                this.queryable = jsonObj.getBoolean(QUERYABLE_KEY);
            }

            if (jsonObj.has(LIVE_KEY)) {
                this.live = jsonObj.getBoolean(LIVE_KEY);
            }

            // Styles are appended to the existing list, and entries without a name are skipped.
            if (jsonObj.has(STYLES_KEY)) {
                JSONArray stylesJsonArray = jsonObj.getJSONArray(STYLES_KEY);

                if (stylesJsonArray != null) {
                    for (int i = 0; i < stylesJsonArray.length(); i++) {
                        JSONObject styleJsonObject = stylesJsonArray.getJSONObject(i);

                        if (styleJsonObject != null && styleJsonObject.has(STYLE_NAME_KEY)) {
                            styles.add(styleJsonObject.getString(STYLE_NAME_KEY));
                        }
                    }
                }
            }

            if (jsonObj.has(SUPPORTED_CRSS_KEY)) {
                JSONArray crsJsonArray = jsonObj.getJSONArray(SUPPORTED_CRSS_KEY);

                if (crsJsonArray != null) {
                    for (int i = 0; i < crsJsonArray.length(); i++) {
                        // Each entry must be a string. Entries are appended, so repeated parsing
                        // adds duplicates.
                        supportedCrss.add(SRS.valueOf(crsJsonArray.getString(i)));
                    }
                }
            }
        } else {
            // Null input only logs a warning and leaves every field as it was.
            LOG.warn(ArcGISLayer.class, "Null json object when trying to create ArcGIS layer");
        }
    }
}

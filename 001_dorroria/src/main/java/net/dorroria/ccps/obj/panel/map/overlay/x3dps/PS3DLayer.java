package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds Layer information for a 3D Portrayal Service
 */
public class PS3DLayer extends Layer {


    /**
     * Set only from the "name" key; getName and getIdentifier both return it.
     */
    private String identifier;
    private String title;
    private String description;
    private String featureUUID;
    /**
     * Starts empty, and populateFromJSON appends to whatever list is held here, so a list given to
     * setStyles must not be null and must accept adds.
     */
    private List<OverallStyle> styles = new LinkedList<OverallStyle>();
    private List<SRS> availableCRS;
    private List<String> availableLODs;
    private List<String> deliveryOptions;
    private Envelope bounds;

    /**
     * Each starts null. The matching getter fills it in from the first available entry on first
     * read.
     */
    private String currentLOD, currentDeliveryOption, currentStyle;


    /**
     * Optional doc object key for Layer Id.
     */
    private static final String ID_KEY = "id";

    /**
     * Optional doc object key for Layer name
     */
    private static final String IDENTIFIER_KEY = "name";

    /**
     * Optional doc object key for Layer title
     */
    private static final String TITLE_KEY = "title";

    /**
     * Optional doc object key for Layer description
     */
    private static final String DESCRIPTION_KEY = "description";

    /**
     * Optional doc object key for Feature ID
     */
    private static final String UUID_KEY = "FeatureUUID";

    /**
     * Optional doc array key for styles
     */
    private static final String STYLES_KEY = "styles";

    /**
     * Optional doc array key for supported CRS
     */
    private static final String AVAILABLE_CRS_KEY = "supportedCrss";

    /**
     * Optional doc array key for available LODs
     */
    private static final String AVAILABLE_LODS_KEY = "availableLODs";


    /**
     * Optional doc array key for available deliveryOptions
     */
    private static final String AVAILABLE_DELIVERY_OPTIONS_KEY = "deliveryOptions";


    /**
     * Optional doc object key for bounds
     */
    private static final String BOUNDS_KEY = "bounds";

    /**
     * Bounds object key for min x
     */
    private static final String MINX_KEY = "minX";

    /**
     * Bounds object key for min y
     */
    private static final String MINY_KEY = "minY";

    /**
     * Bounds object key for min z
     */
    private static final String MINZ_KEY = "minZ";

    /**
     * Bounds object key for max x
     */
    private static final String MAXX_KEY = "maxX";

    /**
     * Bounds object key for max y
     */
    private static final String MAXY_KEY = "maxY";

    /**
     * Bounds object key for max z
     */
    private static final String MAXZ_KEY = "maxZ";


    /**
     * Default Constructor to initialize the lists for this layer.
     */
    public PS3DLayer() {
        // populateFromJSON appends to these lists. Replacing them with null through the setters
        // makes a later populate throw when that key is present.
        this.setAvailableLODs(new LinkedList<String>());
        this.setDeliveryOptions(new LinkedList<String>());
        this.setAvailableCRS(new LinkedList<SRS>());

    }

    public List<SRS> getAvailableCRS() {
        return availableCRS;
    }

    public void setAvailableCRS(List<SRS> availableCRS) {
        this.availableCRS = availableCRS;
    }

    /**
     * @return String
     */
    @Override
    public String getName() {
        return identifier;
    }


    /**
     * @return String
     */
    @Override
    public String getIdentifier() {
        return identifier;

    }

    /**
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return String
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return List<OverallStyle>
     */
    public List<OverallStyle> getStyles() {
        return styles;
    }

    /**
     * @param title The title of the layer to be set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param description Description of Layer
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param styles The available styles
     */
    public void setStyles(List<OverallStyle> styles) {
        this.styles = styles;
    }

    /**
     * @param srs The srs object
     * @return boolean
     */
    public boolean supportsCrs(SRS srs) {
        return srs.matches(this.availableCRS.toString());
    }

    /**
     * Turns the JSONOBject passed in to this PS3DLayer
     *
     * @param jsonObj The JSONObject that needs to be turned into this object
     */
    @Override
    public void populateFromJSON(JSONObject jsonObj) throws JSONException {
        // A null object leaves every field as it was.
        if (jsonObj == null) return;
        // Every key is optional, and an absent key keeps the current value. Lists are appended to,
        // not replaced, so populating the same layer twice repeats their entries.
        if (jsonObj.has(IDENTIFIER_KEY)) {
            identifier = jsonObj.getString(IDENTIFIER_KEY);
        }

        if (jsonObj.has(TITLE_KEY)) {
            title = jsonObj.getString(TITLE_KEY);
        }

        if (jsonObj.has(DESCRIPTION_KEY)) {
            description = jsonObj.getString(DESCRIPTION_KEY);
        }

        if (jsonObj.has(UUID_KEY)) {
            featureUUID = jsonObj.getString(UUID_KEY);
        }

        if (jsonObj.has(BOUNDS_KEY)) {
            JSONObject boundsObj = jsonObj.getJSONObject(BOUNDS_KEY);
            // The bounds are always built in EPSG:4326 from the X and Y extents only. Missing any
            // of the four keys makes getDouble throw JSONException.
            bounds = new Envelope(SRS.EPSG4326, boundsObj.getDouble(MINX_KEY), boundsObj.getDouble(MINY_KEY),
                    boundsObj.getDouble(MAXX_KEY), boundsObj.getDouble(MAXY_KEY));
        }

        if (jsonObj.has(AVAILABLE_CRS_KEY)) {
            JSONArray crsJsonArray = jsonObj.getJSONArray(AVAILABLE_CRS_KEY);
            if (crsJsonArray != null) {
                for (int i = 0; i < crsJsonArray.length(); i++) {
                    availableCRS.add(SRS.valueOf(crsJsonArray.getString(i)));
                }
            }
        }


        if (jsonObj.has(STYLES_KEY)) {
            JSONArray stylesJsonArray = jsonObj.getJSONArray(STYLES_KEY);
            if (stylesJsonArray != null) {
                for (int i = 0; i < stylesJsonArray.length(); i++) {
                    JSONObject styleObj = stylesJsonArray.getJSONObject(i);
                    // Every style object needs both "id" and "title", or a JSONException is
                    // thrown. Styles added before the failing entry stay in the list.
                    styles.add(new OverallStyle(styleObj.getString(ID_KEY), styleObj.getString(TITLE_KEY), null));

                }
            }
        }

        if (jsonObj.has(AVAILABLE_LODS_KEY)) {
            JSONArray lodsJsonArray = jsonObj.getJSONArray(AVAILABLE_LODS_KEY);
            if (lodsJsonArray != null) {
                for (int i = 0; i < lodsJsonArray.length(); i++) {
                    availableLODs.add(lodsJsonArray.getString(i));
                }
            }
        }

        if (jsonObj.has(AVAILABLE_DELIVERY_OPTIONS_KEY)) {
            JSONArray lodsJsonArray = jsonObj.getJSONArray(AVAILABLE_DELIVERY_OPTIONS_KEY);
            if (lodsJsonArray != null) {
                for (int i = 0; i < lodsJsonArray.length(); i++) {
                    deliveryOptions.add(lodsJsonArray.getString(i));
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

    /**
     * @param identifier The identifier of the layer to be set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }


    /**
     * @return List<String>
     */
    public List<String> getAvailableLODs() {
        return availableLODs;
    }

    /**
     * @param availableLODs List<String>
     */
    public void setAvailableLODs(List<String> availableLODs) {
        this.availableLODs = availableLODs;
    }

    /**
     * @return List<String>
     */
    public List<String> getDeliveryOptions() {
        return deliveryOptions;
    }

    /**
     * @param deliveryOptions List<String>
     */
    public void setDeliveryOptions(List<String> deliveryOptions) {
        this.deliveryOptions = deliveryOptions;
    }

    /**
     * @return Envelope
     */
    public Envelope getBounds() {
        return bounds;
    }

    /**
     * @param bounds Envelope
     */
    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    /**
     * @return String
     */
    public String getCurrentLOD() {
        // Returns null when no LOD has been chosen and the list is empty. Once defaulted, the
        // value stays even if the list later changes.
        if (currentLOD == null && this.getAvailableLODs() != null && !this.getAvailableLODs().isEmpty()) {
            currentLOD = this.getAvailableLODs().get(0);
        }
        return currentLOD;
    }

    /**
     * @param currentLOD String
     */
    public void setCurrentLOD(String currentLOD) {
        this.currentLOD = currentLOD;
    }

    /**
     * @return String
     */
    public String getCurrentDeliveryOption() {
        if (currentDeliveryOption == null && this.getDeliveryOptions() != null && !this.getDeliveryOptions().isEmpty()) {
            currentDeliveryOption = this.getDeliveryOptions().get(0);
        }
        return currentDeliveryOption;
    }

    /**
     * @param currentDeliveryOption String
     */
    public void setCurrentDeliveryOption(String currentDeliveryOption) {
        this.currentDeliveryOption = currentDeliveryOption;
    }

    /**
     * @return String
     */
    public String getCurrentStyleIdentifier() {
        // The stored style is normally a title, which getCurrentStyle defaults to. It is matched
        // to a style title ignoring case and mapped to that style's identifier. With no match the
        // stored value is returned unchanged. This reads the field directly, so no default is
        // applied: it returns null until a style is set or getCurrentStyle has been called.
        if (currentStyle != null) {
            for (OverallStyle style : this.getStyles()) {
                if (currentStyle.equalsIgnoreCase(style.getTitle())) {
                    return style.getIdentifier();
                }
            }
        }
        return currentStyle;
    }

    /**
     * @return String
     */
    public String getCurrentStyle() {
        // The default stores the first style's title, not its identifier, so
        // getCurrentStyleIdentifier can map it back.
        if (currentStyle == null && this.getStyles() != null && !this.getStyles().isEmpty()) {
            currentStyle = this.getStyles().get(0).getTitle();
        }
        return currentStyle;
    }

    /**
     * @param currentStyle String
     */
    public void setCurrentStyle(String currentStyle) {
        this.currentStyle = currentStyle;
    }


    public List<String> getStylesNames() {
        List<String> styles = new ArrayList<String>();
        for (OverallStyle style : this.getStyles()) {
            // Falls back to the identifier when a style has no title. The order matches getStyles.
            styles.add(style.getTitle() == null ? style.getIdentifier() : style.getTitle());
        }
        return styles;
    }

}

/*
 * Holds a service's capabilities read from JSON. Layers come from a top-level "layers" array. A
 * nested "server" object supplies the operation URL lists, profiles and a portrayal section
 * describing spatial and LOD selection, backgrounds, styles, delivery options and LOD schemes.
 * populateFromJSON lets Capabilities parse its own part first, then appends into lists the
 * constructor created empty, so repeated calls add duplicate entries. Image maps are reported as
 * unsupported, and hasJSONFormat scans the inherited image formats for the JSON content type.
 */
package net.dorroria.ccps.obj.panel.map.overlay.x3dps;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.media.MimeType;
import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PS3DCapabilities extends Capabilities {

    /**
     * Filled in place by CapabilitiesLayerFetcher, so replacing it through setLayers before
     * parsing changes which list receives the layers.
     */
    private List<PS3DLayer> layers;
    private List<String> getSceneUrls;
    private List<String> getViewUrls;
    private List<String> getResourceByIdUrls;
    private List<String> getFeatureInfoByRayUrls;
    private List<String> getFeatureInfoByPositionUrls;
    private List<String> getFeatureInfoByObjectIdUrls;
    private List<String> getNavigationRoutesUrls;
    private List<String> profiles;
    private PortrayalCapabilities portrayalCapabilities;

    /**
     * JSON keys read from the server object; each string must match the server's output exactly,
     * since a key that is not found leaves its list empty without any error.
     */
    private static final String LAYERS_KEY = "layers";
    private static final String GET_SCENE_KEY = "getSceneUrls";
    private static final String GET_RESOURCE_KEY = "getResourceUrls";
    private static final String GET_VIEW_KEY = "getViewUrls";
    private static final String GET_FI_OBJECTID_KEY = "getFeatureIntoByObjectIdUrls";
    private static final String LGET_FI_RAY_KEY = "getFeatureIntoByRayUrls";
    private static final String GET_FI_POSITION_KEY = "getFeatureIntoByPositionUrls";
    private static final String GET_NAV_ROUTES_KEY = "getNaivgationRoutesUrls";
    private static final String PROFILES_KEY = "profiles";

    /**
     * Keys inside the portrayal object and inside its style and delivery option entries.
     */
    private static final String PORTRAYAL_KEY = "portrayal";
    private static final String LOD_SELECTION_KEY = "lodSelection";
    private static final String SPATIAL_SELECTION_KEY = "spatialSelection";
    private static final String DELIVERY_OPTIONS_KEY = "deliveryOptions";
    private static final String SUPPORTS_BBOX_KEY = "supportsBboxConversion";
    private static final String OVERALL_STYLES_KEY = "overalStyles";
    private static final String BACKGROUNDS_KEY = "backgrounds";
    private static final String LOD_SCEME_KEY = "lodSchemes";
    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String FORMATS_KEY = "formats";

    /**
     * Every list starts empty so parsing can append and getters return a list even when a key is
     * absent; portrayalCapabilities stays null until a portrayal section is parsed.
     */
    public PS3DCapabilities(String capabilitiesUrl) {
        super(capabilitiesUrl);

        this.layers = new ArrayList<>();

        this.getSceneUrls = new ArrayList<>();
        this.getViewUrls = new ArrayList<>();
        this.getResourceByIdUrls = new ArrayList<>();
        this.getFeatureInfoByRayUrls = new ArrayList<>();
        this.getFeatureInfoByPositionUrls = new ArrayList<>();
        this.getFeatureInfoByObjectIdUrls = new ArrayList<>();
        this.getNavigationRoutesUrls = new ArrayList<>();
        this.profiles = new ArrayList<>();

    }

    @Override
    public boolean isImageMapSupported() {
        return false;
    }

    /**
     * @return the getSceneUrls
     */
    public List<String> getGetSceneUrls() {
        // Getters here return the stored lists themselves, so changes made by callers affect this
        // object and later parsing appends to them.
        return getSceneUrls;
    }

    /**
     * @param getSceneUrls the getSceneUrls to set
     */
    public void setGetSceneUrls(List<String> getSceneUrls) {
        this.getSceneUrls = getSceneUrls;
    }

    /**
     * @return the getViewUrls
     */
    public List<String> getGetViewUrls() {
        return getViewUrls;
    }

    /**
     * @param getViewUrls the getViewUrls to set
     */
    public void setGetViewUrls(List<String> getViewUrls) {
        this.getViewUrls = getViewUrls;
    }

    /**
     * @return the getResourceByIdUrls
     */
    public List<String> getGetResourceByIdUrls() {
        return getResourceByIdUrls;
    }

    /**
     * @param getResourceByIdUrls the getResourceByIdUrls to set
     */
    public void setGetResourceByIdUrls(List<String> getResourceByIdUrls) {
        this.getResourceByIdUrls = getResourceByIdUrls;
    }

    /**
     * @return the getFeatureInfoByRayUrls
     */
    public List<String> getGetFeatureInfoByRayUrls() {
        return getFeatureInfoByRayUrls;
    }

    /**
     * @param getFeatureInfoByRayUrls the getFeatureInfoByRayUrls to set
     */
    public void setGetFeatureInfoByRayUrls(List<String> getFeatureInfoByRayUrls) {
        this.getFeatureInfoByRayUrls = getFeatureInfoByRayUrls;
    }

    /**
     * @return the getFeatureInfoByPositionUrls
     */
    public List<String> getGetFeatureInfoByPositionUrls() {
        return getFeatureInfoByPositionUrls;
    }

    /**
     * @param getFeatureInfoByPositionUrls the getFeatureInfoByPositionUrls to set
     */
    public void setGetFeatureInfoByPositionUrls(List<String> getFeatureInfoByPositionUrls) {
        this.getFeatureInfoByPositionUrls = getFeatureInfoByPositionUrls;
    }

    /**
     * @return the getFeatureInfoByObjectIdUrls
     */
    public List<String> getGetFeatureInfoByObjectIdUrls() {
        return getFeatureInfoByObjectIdUrls;
    }

    /**
     * @param getFeatureInfoByObjectIdUrls the getFeatureInfoByObjectIdUrls to set
     */
    public void setGetFeatureInfoByObjectIdUrls(List<String> getFeatureInfoByObjectIdUrls) {
        this.getFeatureInfoByObjectIdUrls = getFeatureInfoByObjectIdUrls;
    }

    /**
     * @param getNavigationRoutesUrls the getNavigationRoutesUrls to set
     */
    public void setGetNavigationRoutesUrls(List<String> getNavigationRoutesUrls) {
        // The list set here receives navigation route URLs on the next parse.
        this.getNavigationRoutesUrls = getNavigationRoutesUrls;
    }

    /**
     * @return the profiles
     */
    public List<String> getProfiles() {
        return profiles;
    }

    /**
     * @param profiles the profiles to set
     */
    public void setProfiles(List<String> profiles) {
        this.profiles = profiles;
    }

    /**
     * @return the portrayalCapabilities
     */
    public PortrayalCapabilities getPortrayalCapabilities() {
        return portrayalCapabilities;
    }

    /**
     * @param portrayalCapabilities the portrayalCapabilities to set
     */
    public void setPortrayalCapabilities(PortrayalCapabilities portrayalCapabilities) {
        this.portrayalCapabilities = portrayalCapabilities;
    }

    /**
     * @param layers the layers to set
     */
    public void setLayers(List<PS3DLayer> layers) {
        this.layers = layers;
    }

    public List<PS3DLayer> getLayers() {
        return layers;
    }

    /**
     * Reads layers from the top level but every other list from the "server" object. Missing keys
     * leave their lists unchanged, while a present key whose value has the wrong type makes
     * org.json throw JSONException, which propagates to the caller.
     */
    @Override
    public void populateFromJSON(JSONObject jsonObject) throws JSONException {

        super.populateFromJSON(jsonObject);

        if (jsonObject != null) {

            if (jsonObject.has(LAYERS_KEY)) {
                JSONArray layersArray = jsonObject.getJSONArray(LAYERS_KEY);
                if (layersArray != null) {
                    CapabilitiesLayerFetcher.populate(layersArray, this, layers, PS3DLayer.class);

                }
            }

            if (jsonObject.has("server")) {

                // The local variable is rebound to the server object, so all lookups below are
                // relative to it.
                jsonObject = jsonObject.getJSONObject("server");

                if (jsonObject.has(PORTRAYAL_KEY)) {
                    JSONObject portrayalObject = jsonObject.getJSONObject(PORTRAYAL_KEY);
                    if (portrayalObject != null) {
                        populatePortrayal(portrayalObject);
                    }
                }

                populateStringList(GET_SCENE_KEY, jsonObject, getSceneUrls);

                populateStringList(GET_RESOURCE_KEY, jsonObject, getResourceByIdUrls);

                populateStringList(GET_VIEW_KEY, jsonObject, getViewUrls);

                populateStringList(GET_FI_OBJECTID_KEY, jsonObject, getFeatureInfoByObjectIdUrls);

                populateStringList(LGET_FI_RAY_KEY, jsonObject, getFeatureInfoByRayUrls);

                populateStringList(GET_FI_POSITION_KEY, jsonObject, getFeatureInfoByPositionUrls);

                populateStringList(GET_NAV_ROUTES_KEY, jsonObject, getNavigationRoutesUrls);

                populateStringList(PROFILES_KEY, jsonObject, profiles);

            }

        }

    }

    /**
     * Builds a new PortrayalCapabilities and assigns it only at the end, replacing any earlier
     * one. String lists go into the lists returned by the portrayal's getters;
     * supportsBboxConversion is set only when the key is present, otherwise the portrayal keeps
     * its own default.
     */
    private void populatePortrayal(JSONObject portrayalObject) {

        PortrayalCapabilities portrayal = new PortrayalCapabilities();

        populateStringList(SPATIAL_SELECTION_KEY, portrayalObject, portrayal.getAvailableSpatialSelection());
        populateStringList(LOD_SELECTION_KEY, portrayalObject, portrayal.getAvailableLODSelection());
        populateStringList(BACKGROUNDS_KEY, portrayalObject, portrayal.getBackgrounds());

        if (portrayalObject.has(SUPPORTS_BBOX_KEY)) {
            portrayal.setSupportsBoundingBoxConversion(portrayalObject.getBoolean(SUPPORTS_BBOX_KEY));
        }

        if (portrayalObject.has(OVERALL_STYLES_KEY)) {
            JSONArray overallStyleArray = portrayalObject.getJSONArray(OVERALL_STYLES_KEY);
            if (overallStyleArray != null) {
                portrayal.setOveralStyles(populateOverallStyles(overallStyleArray));
            }
        }

        if (portrayalObject.has(DELIVERY_OPTIONS_KEY)) {
            JSONArray doArray = portrayalObject.getJSONArray(DELIVERY_OPTIONS_KEY);
            if (doArray != null) {
                portrayal.setDeliveryOptions(populateDeliveryOptions(doArray));
            }
        }

        if (portrayalObject.has(LOD_SCEME_KEY)) {
            JSONObject lodObject = portrayalObject.getJSONObject(LOD_SCEME_KEY);
            if (lodObject != null) {
                portrayal.setLodSchemes(populateLODSchemes(lodObject));
            }
        }

        this.portrayalCapabilities = portrayal;
    }

    /**
     * Each entry needs id, title and description strings, or getString throws JSONException;
     * formats is optional and then stays an empty list.
     */
    private List<DeliveryOption> populateDeliveryOptions(JSONArray doArray) {
        List<DeliveryOption> deliveryOptions = new ArrayList<>();

        for (int i = 0; i < doArray.length(); i++) {
            JSONObject osObject = doArray.getJSONObject(i);
            List<String> formats = new ArrayList<>();
            populateStringList(FORMATS_KEY, osObject, formats);
            deliveryOptions.add(new DeliveryOption(osObject.getString(ID_KEY), osObject.getString(TITLE_KEY), osObject.getString(DESCRIPTION_KEY), formats));
        }

        return deliveryOptions;
    }

    /**
     * Each style entry needs id, title and description; a missing one throws JSONException.
     */
    private List<OverallStyle> populateOverallStyles(JSONArray overallStyleArray) {
        List<OverallStyle> styles = new ArrayList<>();
        for (int i = 0; i < overallStyleArray.length(); i++) {
            JSONObject osObject = overallStyleArray.getJSONObject(i);
            styles.add(new OverallStyle(osObject.getString(ID_KEY), osObject.getString(TITLE_KEY), osObject.getString(DESCRIPTION_KEY)));
        }
        return styles;
    }

    /**
     * Each key of the lodSchemes object names one scheme, and its array gives that scheme's LOD
     * strings: {"s":["a","b"]} yields scheme s with lods a and b. Schemes follow the object's key
     * iteration order, which org.json does not guarantee to match the document.
     */
    private List<LODScheme> populateLODSchemes(JSONObject lodObject) {
        List<LODScheme> schemas = new ArrayList<>();
        for (Object key : lodObject.keySet()) {
            String keyValue = key.toString();
            JSONArray lodArray = lodObject.getJSONArray(keyValue);
            LODScheme schema = new LODScheme(keyValue);
            for (int i = 0; i < lodArray.length(); i++) {
                schema.getLods().add(lodArray.getString(i));
            }
            schemas.add(schema);
        }
        return schemas;
    }

    /**
     * Appends each string of the array under key to list, never clearing it, so existing entries
     * stay ahead of new ones; an absent key leaves the list as is.
     */
    private void populateStringList(String key, JSONObject jsonObject, List<String> list) {
        if (jsonObject.has(key)) {
            JSONArray keyArray = jsonObject.getJSONArray(key);
            if (keyArray != null) {
                for (int i = 0; i < keyArray.length(); i++) {
                    list.add(keyArray.getString(i));
                }
            }
        }
    }

    /**
     * Compares case-insensitively against the JSON MIME type; an empty format list gives false.
     */
    public boolean hasJSONFormat() {
        for (String format : this.getImageFormats()) {
            if (MimeType.json.getContentType().equalsIgnoreCase(format)) {
                return true;
            }
        }
        return false;
    }

}

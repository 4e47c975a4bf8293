/*
 * Holds a WMTS server description read from JSON: the base Capabilities fields, optional style
 * endpoint URLs taken from a server object, the layer list, and tile matrix sets indexed by
 * identifier. populateFromJSON fills all of these in one pass after the superclass reads its part.
 * bounds is never read from the JSON and keeps its default unless setBounds is called.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wmts;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMTSCapabilities extends Capabilities {
    private List<WMTSLayer> layers = new LinkedList<>();
    private Map<String, TileMatrixSet> tileMatrixSets = new HashMap<>();
    /**
     * The default extent is a square in EPSG3857 centred on the origin, kept until setBounds
     * replaces it.
     */
    private Envelope bounds = new Envelope(SRS.EPSG3857, -2.00375083427892E07, -2.00375083427892E07, 2.00375083427892E07,
            2.00375083427892E07);

    private String getStyleUrl;
    private String putStyleUrl;
    private String deleteStyleUrl;

    private static final String LAYERS_KEY = "layers";
    private static final String MATRIX_SETS_KEY = "matrixSets";

    private static final String GET_STYLE_URL_KEY = "getStyleUrl";
    private static final String PUT_STYLE_URL_KEY = "putStyleUrl";
    private static final String DELETE_STYLE_URL_KEY = "deleteStyleUrl";

    public WMTSCapabilities(String capabilitiesUrl) {
        super(capabilitiesUrl);
    }

    public Envelope getBounds() {
        return bounds;
    }

    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    public List<WMTSLayer> getLayers() {
        return layers;
    }

    public Map<String, TileMatrixSet> getTileMatrixSets() {
        return tileMatrixSets;
    }

    @Override
    public void populateFromJSON(JSONObject jsonObject) throws JSONException {
        // The superclass reads its fields before the null check, so that check only guards this
        // class's own keys.
        super.populateFromJSON(jsonObject);
        if (jsonObject != null) {

            // Each style URL is set only when its key is present, so a missing key leaves any
            // earlier value unchanged.
            if (jsonObject.has("server")) {
                JSONObject serverObj = jsonObject.getJSONObject("server");

                if (serverObj.has(GET_STYLE_URL_KEY)) {
                    this.setGetStyleUrl(serverObj.getString(GET_STYLE_URL_KEY));
                }

                if (serverObj.has(PUT_STYLE_URL_KEY)) {
                    this.setPutStyleUrl(serverObj.getString(PUT_STYLE_URL_KEY));
                }

                if (serverObj.has(DELETE_STYLE_URL_KEY)) {
                    this.setDeleteStyleUrl(serverObj.getString(DELETE_STYLE_URL_KEY));
                }

            }


            if (jsonObject.has(LAYERS_KEY)) {
                JSONArray layersArray = jsonObject.getJSONArray(LAYERS_KEY);
                if (layersArray != null) {
                    // CapabilitiesLayerFetcher is given this object, the layers list and
                    // WMTSLayer.class, and fills the list from the array.
                    CapabilitiesLayerFetcher.populate(layersArray, this, layers, WMTSLayer.class);
                }
            }

            if (jsonObject.has(MATRIX_SETS_KEY)) {
                JSONArray tileMatrixSetsArray = jsonObject.getJSONArray(MATRIX_SETS_KEY);
                if (tileMatrixSetsArray != null) {
                    // Each set goes through the no-arg constructor, which populateFromJSON needs
                    // for its matrix list; a later set with the same identifier replaces an
                    // earlier one in the map.
                    for (int i = 0; i < tileMatrixSetsArray.length(); i++) {
                        TileMatrixSet tileMatrixSet = new TileMatrixSet();
                        tileMatrixSet.populateFromJSON(tileMatrixSetsArray.getJSONObject(i));
                        tileMatrixSets.put(tileMatrixSet.getIdentifier(), tileMatrixSet);
                    }
                }
            }
        }
    }

    public String getGetStyleUrl() {
        return getStyleUrl;
    }

    public void setGetStyleUrl(String getStyleUrl) {
        this.getStyleUrl = getStyleUrl;
    }

    public String getPutStyleUrl() {
        return putStyleUrl;
    }

    public void setPutStyleUrl(String putStyleUrl) {
        this.putStyleUrl = putStyleUrl;
    }

    public String getDeleteStyleUrl() {
        return deleteStyleUrl;
    }

    public void setDeleteStyleUrl(String deleteStyleUrl) {
        this.deleteStyleUrl = deleteStyleUrl;
    }
}

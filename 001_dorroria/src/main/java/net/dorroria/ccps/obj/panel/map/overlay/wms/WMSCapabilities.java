package net.dorroria.ccps.obj.panel.map.overlay.wms;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capabilities of a WMS service, holding the layers read from the "layers" array of its JSON.
 */
public class WMSCapabilities extends Capabilities {

    private List<WMSLayer> layers = new ArrayList<>();

    private static final String LAYERS_KEY = "layers";

    public WMSCapabilities(String capabilitiesUrl) {
        super(capabilitiesUrl);
    }

    public List<WMSLayer> getLayers() {
        return layers;
    }

    @Override
    public void populateFromJSON(JSONObject jsonObject) throws JSONException {
        // Base fields are filled first, then layers are added. A missing "layers" key leaves the
        // layer list as it was.
        super.populateFromJSON(jsonObject);

        if (jsonObject != null && jsonObject.has(LAYERS_KEY)) {
            JSONArray layersArray = jsonObject.getJSONArray(LAYERS_KEY);
            if (layersArray != null) {
                CapabilitiesLayerFetcher.populate(layersArray, this, layers, WMSLayer.class);
            }
        }
    }

    /**
     * Returns false if this WMS server does not support the passed in SRS on all the layers within the service
     *
     * @param srs The SRS to test for support
     * @return false if the SRS is not supported by all layers, true otherwise
     */
    public boolean supportsSRS(SRS srs) {
        // With no layers, every SRS counts as supported. This uses List.contains, so it relies on
        // SRS equality, unlike WMSLayer.supportsCrs, which matches by string.
        if (layers != null) {
            for (WMSLayer layer:layers) {
                if (!layer.getSupportedCrss().contains(srs)) {
                    return false;
                }
            }
        }
        return true;
    }

}

/*
 * Holds the capability description of one remote service as a parsed list of WPSLayer objects. The
 * base class reads the shared fields, and then each entry of the optional "layers" array is handed
 * to CapabilitiesLayerFetcher, which fills this instance's layer list.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wps;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.obj.panel.map.overlay.Capabilities;
import net.dorroria.ccps.obj.panel.map.overlay.CapabilitiesLayerFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPSCapabilities extends Capabilities {

	private List<WPSLayer> layers = new ArrayList<>();

	private final static String LAYERS_KEY = "layers";

	public WPSCapabilities(String capabilitiesUrl) {
		super(capabilitiesUrl);
	}

	public List<WPSLayer> getLayers() {
		return layers;
	}

	@Override
	public void populateFromJSON(JSONObject jsonObject) throws JSONException {
		// The base fields are read first; a null or layer-less object then leaves the list empty.
		super.populateFromJSON(jsonObject);

		if (jsonObject != null && jsonObject.has(LAYERS_KEY)) {
			JSONArray layersArray = jsonObject.getJSONArray(LAYERS_KEY);

			if (layersArray != null) {
				CapabilitiesLayerFetcher.populate(layersArray, this, layers, WPSLayer.class);
			}
		}
	}

}

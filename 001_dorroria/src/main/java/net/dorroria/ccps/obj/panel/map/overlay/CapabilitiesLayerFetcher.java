/*
 * Builds layers of a caller-given class from a JSON array and appends them to the caller's list.
 * Order comes from the display_order stored for the current portfolio and service endpoint. Layers
 * with no stored entry follow the stored ones; with no stored rows, the array order is kept.
 */
package net.dorroria.ccps.obj.panel.map.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.properties.PropertyManager;
import net.dorroria.ccps.script.SQL;

import org.json.JSONArray;

public class CapabilitiesLayerFetcher {
	
	private final static Logger LOG = LoggerFactory.getLogger();

	
	public static <T extends Layer> void populate(JSONArray layersArray,
			Capabilities capabilities, List<T> layers, Class<T> layerClass) {
		// When the SelectedPortfolioId property is absent, the query itself reads the portfolio id
		// from the selected_portfolio_id preference.
		String selectedPortfolio = PropertyManager.stringValueForKey("SelectedPortfolioId", null);
		List<HashMap<String, Object>> layerRows = null;
		// The endpoint key prefers the URL reported in the capabilities and falls back to the URL
		// they were built with.
		String serviceEndpoint = capabilities.getGetCapabilitiesUrl() != null ? capabilities
				.getGetCapabilitiesUrl() : capabilities.getCapabilitiesUrl();

		if (selectedPortfolio == null) {
			layerRows = SQL
					.selectObjects(
							"SELECT layer_name FROM user.service_layers WHERE "
									+ "portfolio_id = (SELECT value FROM user.preferences where key = 'selected_portfolio_id') AND "
									+ "service_endpoint = ? ORDER BY display_order asc",
							new Object[] { serviceEndpoint });
		} else {
			layerRows = SQL
					.selectObjects(
							"SELECT layer_name FROM user.service_layers WHERE "
									+ "portfolio_id = ? AND service_endpoint = ? ORDER BY display_order asc",
							new Object[] { selectedPortfolio, serviceEndpoint });
		}
		if (layerRows != null && layerRows.size() > 0) {
			ArrayList<String> layerNames = new ArrayList<String>();
			for (HashMap<String, Object> row : layerRows) {
				layerNames.add((String) row.get("layer_name"));
			}			
			HashMap<String, T> hashlayers = new HashMap<String, T>();
			for (int i = 0; i < layersArray.length(); i++) {
				try {
					T layer = layerClass.newInstance();
					layer.populateFromJSON(layersArray.getJSONObject(i));	
					// The map is keyed by layer name, so of two array entries with the same name
					// only the later one is kept.
					hashlayers.put(layer.getName(), layer);
				} catch (InstantiationException | IllegalAccessException e) {
					LOG.error(CapabilitiesLayerFetcher.class, e.getMessage(), e);
				}
			}
			// Example: stored names [b, a] and array layers [a, b, c] give b, a, then c. Removing
			// each match stops a repeated stored name from adding the same layer twice.
			for (String name : layerNames) {
				if (hashlayers.get(name) != null) {
					layers.add(hashlayers.remove(name));
				}
			}
			// Layers not in the stored list are appended in HashMap iteration order, not array
			// order.
			for (String name : hashlayers.keySet()) {
				layers.add(hashlayers.get(name));
			}
		} else {
			for (int i = 0; i < layersArray.length(); i++) {
				try {
					T layer = layerClass.newInstance();
					layer.populateFromJSON(layersArray.getJSONObject(i));
					layers.add(layer);
				} catch (InstantiationException | IllegalAccessException e) {
					LOG.error(CapabilitiesLayerFetcher.class, e.getMessage(), e);
				}
			}
		}		
	}

}

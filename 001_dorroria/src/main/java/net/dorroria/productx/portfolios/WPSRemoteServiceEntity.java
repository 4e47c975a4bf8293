/*
 * Represents a remote WPS service inside a portfolio by holding its capabilities, which are
 * fetched from a URL or passed in. createOverlay wraps those capabilities in a WPS overlay with a
 * chosen enabled state, title and layer. createLayers splits the service into one disabled child
 * per listed layer, and each child shares the parent's capabilities object. Children also remember
 * their layer name for later lookup.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wps.WPSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wps.WPSCapabilitiesFetcher;
import net.dorroria.ccps.obj.panel.map.overlay.wps.WPSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wps.WPSOverlay;

public class WPSRemoteServiceEntity extends RemoteServiceEntity {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Stays null when the fetch in the URL constructor fails.
	 */
	private WPSCapabilities wpsCapabilities;

	/**
	 * Set by createLayers to the layer this child represents.
	 */
	private String layerName;

	public WPSRemoteServiceEntity(String capabilitiesUrl) {
		try {
			// A failure is shown as an alert and swallowed, so the entity is still created without
			// capabilities.
			wpsCapabilities = WPSCapabilitiesFetcher.fetchWMSCapabilities(capabilitiesUrl);
		} catch (Exception e) {
			LOG.errorShowAlert(WPSRemoteServiceEntity.class, "Error occured fetching WMSCapabilities:", e);;
		}
	}

	public WPSRemoteServiceEntity(WPSCapabilities wpsCapabilities) {
		this.wpsCapabilities = wpsCapabilities;
	}

	@Override
	public ManageableOverlay createOverlay(boolean overlayEnabled, String title, String enabledLayerName) {
		WPSOverlay wmsOverlay = new WPSOverlay(wpsCapabilities);
		wmsOverlay.setEnabled(overlayEnabled);
		wmsOverlay.setOverlayTitle(title);
		// Null leaves the overlay's default layer selection in place.
		if (enabledLayerName != null) {
			wmsOverlay.enableLayerWithId(enabledLayerName);
		}
		return wmsOverlay;
	}

	@Override
	public List<RemoteServiceEntity> createLayers() {
		List<RemoteServiceEntity> createdLayers = new ArrayList<RemoteServiceEntity>();
		// Produces one child per layer, for example two layers give two disabled children; no
		// capabilities or no layers give an empty list.
		if (wpsCapabilities != null && wpsCapabilities.getLayers() != null) {
			for (WPSLayer wmsLayer : wpsCapabilities.getLayers()) {
				WPSRemoteServiceEntity wmsRemoteServiceEntity = new WPSRemoteServiceEntity(wpsCapabilities);
				wmsRemoteServiceEntity.setEnabled(false);
				wmsRemoteServiceEntity.setTitle(wmsLayer.getTitle());
				wmsRemoteServiceEntity.setDescription(wmsLayer.getDescription());
				// The layer name serves both as the id enabled in the child's overlay and as its
				// stored layerName.
				wmsRemoteServiceEntity.enableLayerWithId(wmsLayer.getName());
				wmsRemoteServiceEntity.setLayerName(wmsLayer.getName());
				createdLayers.add(wmsRemoteServiceEntity);
			}
		}
		return createdLayers;
	}

	@Override
	@ScriptCallable
	public String getSource() {
		return wpsCapabilities.getGetCapabilitiesUrl();
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public WPSCapabilities getWpsCapabilities() {
		return wpsCapabilities;
	}

	public void setWpsCapabilities(WPSCapabilities wpsCapabilities) {
		this.wpsCapabilities = wpsCapabilities;
	}
}

/*
 * Represents a remote WMS service inside a portfolio and turns its capabilities into map overlays
 * and per-layer entries. The capabilities come either from fetching a URL or from a ready object,
 * and every other method reads them. createLayers splits the service into one child entity per
 * advertised layer. Each child shares the same capabilities and portfolio object list and copies
 * this entity's object id. createOverlay uses that id to look up a matching sensor hub portfolio
 * object and builds a sensor hub overlay if one exists, otherwise a plain WMS overlay.
 */
package net.dorroria.productx.portfolios;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.overlay.ManageableOverlay;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSCapabilities;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSCapabilitiesFetcher;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSLayer;
import net.dorroria.ccps.obj.panel.map.overlay.wms.WMSOverlay;
import net.dorroria.ccps.ogc.sensorthings.overlay.SensorHubOverlay;

public class WMSRemoteServiceEntity extends RemoteServiceEntity {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Stays null when the fetch in the URL constructor fails.
	 */
	private WMSCapabilities wmsCapabilities;

	/**
	 * Portfolio objects searched by getSensorHub; passed by reference to every child made in
	 * createLayers.
	 */
	private List<PortfolioObject> objects;

	/**
	 * Set by createLayers to the name of the single layer this child stands for.
	 */
	private String layerName;

	public WMSRemoteServiceEntity(String capabilitiesUrl, List<PortfolioObject> objects) {
		// A failed fetch is reported through an alert and swallowed, so neither field is assigned:
		// objects is set only after the fetch succeeds.
		try {
			wmsCapabilities = WMSCapabilitiesFetcher.fetchWMSCapabilities(capabilitiesUrl);
			this.objects = objects;
		} catch (Exception e) {
			LOG.errorShowAlert(WMSRemoteServiceEntity.class, "Error occured fetching WMSCapabilities:", e);;
		}
	}

	public WMSRemoteServiceEntity(WMSCapabilities wmsCapabilities, List<PortfolioObject> objects) {
		this.wmsCapabilities = wmsCapabilities;
		this.objects = objects;
	}

	@Override
	public ManageableOverlay createOverlay(boolean overlayEnabled, String title, String enabledLayerName) {
		SensorHubPO sensorHubObject = getSensorHub();
		WMSOverlay wmsOverlay = null;
		// A matching sensor hub switches the overlay to the subclass that also talks to the hub's
		// SensorThings endpoint.
		if (sensorHubObject != null) {
			wmsOverlay = new SensorHubOverlay(wmsCapabilities, sensorHubObject.getSensorThingsEndpoint());
		} else {
			wmsOverlay = new WMSOverlay(wmsCapabilities);
		}
		wmsOverlay.setEnabled(overlayEnabled);
		wmsOverlay.setOverlayTitle(title);
		// With null, the overlay keeps its own default layer selection.
		if (enabledLayerName != null) {
			wmsOverlay.enableLayerWithId(enabledLayerName);
		}
		return wmsOverlay;
	}

	/**
	 * Returns the first SENSOR_HUB object whose object id equals this entity's, or null when the
	 * list is null, this id is null or nothing matches; the cast assumes every SENSOR_HUB object
	 * is a SensorHubPO.
	 */
	private SensorHubPO getSensorHub() {
		if (objects != null) {
			for (PortfolioObject obj : objects) {
				if (PortfolioObject.PortfolioObjectType.SENSOR_HUB.equals(obj.getType())) {
					SensorHubPO sensorHub = (SensorHubPO)obj;
					if (getObjectId() != null && getObjectId().equals(sensorHub.getObjectId())) {
						return sensorHub;
					}
				}
			}
		}
		return null;
	}

	@Override
	public List<RemoteServiceEntity> createLayers() {
		List<RemoteServiceEntity> createdLayers = new ArrayList<RemoteServiceEntity>();
		// Capabilities listing three layers yield three disabled children; a failed fetch or no
		// layers yields an empty list.
		if (wmsCapabilities != null && wmsCapabilities.getLayers() != null) {
			for (WMSLayer wmsLayer : wmsCapabilities.getLayers()) {
				WMSRemoteServiceEntity wmsRemoteServiceEntity = new WMSRemoteServiceEntity(wmsCapabilities, objects);
				wmsRemoteServiceEntity.setEnabled(false);
				wmsRemoteServiceEntity.setTitle(wmsLayer.getTitle());
				wmsRemoteServiceEntity.setDescription(wmsLayer.getDescription());
				wmsRemoteServiceEntity.enableLayerWithId(wmsLayer.getName());
				wmsRemoteServiceEntity.setLayerName(wmsLayer.getName());
				// Copying the id lets each child's getSensorHub find the same hub as its parent.
				wmsRemoteServiceEntity.setObjectId(getObjectId());
				createdLayers.add(wmsRemoteServiceEntity);
			}
		}
		return createdLayers;
	}

	@Override
	@ScriptCallable
	public String getSource() {
		return wmsCapabilities.getGetCapabilitiesUrl();
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public WMSCapabilities getWmsCapabilities() {
		return wmsCapabilities;
	}

	public void setWmsCapabilities(WMSCapabilities wmsCapabilities) {
		this.wmsCapabilities = wmsCapabilities;
	}
}

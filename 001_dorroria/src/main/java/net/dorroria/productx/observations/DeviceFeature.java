/*
 * Wraps a Device as a map feature at a given point, so the map overlay can draw it, label it and
 * open its detail screen. The style is built on the first getStyle call and cached. It is a server
 * symbol image when the device has an icon id, and otherwise the bundled fallback image. Id, title
 * and summary come straight from the device, and equality compares only the device UUID. Selecting
 * the feature puts the device into the SelectedDevice script global and then calls the
 * DisplayDeviceScreen script function.
 */
package net.dorroria.productx.observations;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.http.HTTPRequestHelper;
import net.dorroria.ccps.obj.ExternalUrl;
import net.dorroria.ccps.obj.Resource;
import net.dorroria.ccps.obj.image.Image;
import net.dorroria.ccps.obj.panel.map.geometry.BufferedGeometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;
import net.dorroria.ccps.script.Global;
import net.dorroria.ccps.script.PXServerCommunication;
import net.dorroria.ccps.script.function.Functions;
import net.dorroria.ccps.util.StringUtils;
import net.dorroria.productx.symbols.PXSymbolManager;

public class DeviceFeature implements DisplayableFeature {
	private Device device;
	private BufferedGeometry geometry;
	/**
	 * Cached style; null until getStyle first runs, and nothing in this class resets it
	 * afterwards.
	 */
	private Style style;
	
	public DeviceFeature(Point point, Device device) {
		this.device = device;
		this.geometry = new BufferedGeometry(point);
	}
	
	public Device getDevice() {
		return device;
	}

	@Override
	public BufferedGeometry getBufferedGeometry() {
		return geometry;
	}

	@Override
	public String getData(String dataName) {
		// This feature exposes no named data, so every lookup yields null.
		return null;
	}

	@ScriptCallable
	@Override
	public Style getStyle() {
		if (style == null) {
			if (device.getIconId() != null) {
				// The URL has the form endpoint/symbols/name/<icon id>/<width>/<height>. The icon
				// id is URL-encoded so that characters such as spaces or slashes stay within one
				// path segment.
				final String symbolUrl = PXServerCommunication.getPxServiceEndpoint() + "/symbols/name/" + HTTPRequestHelper.urlEncode(device.getIconId()) + "/" + PXSymbolManager.getDefaultSymbolWidth() + "/" + PXSymbolManager.getDefaultSymbolHeight();
				style = new Style(new Image(new ExternalUrl(symbolUrl, false)));
			} else {
				style = this.getFallbackStyle();
			}
		}
		return style;
	}

	@Override
	public Style getFallbackStyle() {
		// A new style is built on each call, but getStyle caches the result, so it falls back only
		// once per feature.
		final Image deviceImage = new Image(new Resource("sensor_observation.png"));
		deviceImage.setAutoScale(false);
		return new Style(deviceImage);
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public String getId() {
		return device.getUuid();
	}

	@ScriptCallable
	@Override
	public CharSequence getTitle() {
		return device.getName();
	}

	@ScriptCallable
	@Override
	public String getDescription() {
		String description = null;
		// There are three cases. A last fix plus a sensor count of 3 gives "Updated <duration> ago
		// (3 Sensors Reporting)". A positive count without a fix gives just the count. Anything
		// else, including a count of 0 without a fix, gives the no-observations text.
		if(device.getLastFix() != null && device.getSensorsReporting() != null) {
			description = "Updated " + StringUtils.generateDurationString(device.getLastFix().getTime()) + " ago (" + device.getSensorsReporting() + " Sensors Reporting)";			
		}
		else if(device.getSensorsReporting() != null && device.getSensorsReporting() > 0){
			description = device.getSensorsReporting() + " Sensors Reporting";
		}
		else {
			description = "No Observations Available";
		}
		return description;
	}

	@ScriptCallable
	@Override
	public void displayFeature() {
		// Devices without an observation are ignored, so selecting their feature opens no screen.
		if(device.hasObservation()) {
			Global.put("SelectedDevice", device);
			Functions.callFunction("DisplayDeviceScreen",	null,	true);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DeviceFeature) {
			final DeviceFeature other = (DeviceFeature)o;
			return getId().equals(other.getId());
		}
		return false;
	}
	
	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public CharSequence getSummary() {
		return getTitle();
	}
	
}

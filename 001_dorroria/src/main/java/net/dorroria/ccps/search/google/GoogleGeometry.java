/*
 * Holds the location point and the bounds and viewport envelopes read from a geometry JSON object,
 * all in EPSG:4326. Each field is filled only when its key is present. Otherwise it stays null, or
 * it keeps its earlier value if populateFromJSON is called again.
 */
package net.dorroria.ccps.search.google;

import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGeometry implements PopulatableFromJSON {
	private Point location;
	private Envelope bounds;
	private Envelope viewport;

	public GoogleGeometry() {
	}

	public Point getLocation() {
		return location;
	}

	public Envelope getBounds() {
		return bounds;
	}

	public Envelope getViewport() {
		return viewport;
	}

	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		if (obj.has("location")) {
			JSONObject locationObj = obj.getJSONObject("location");
			location = new PointFromJson(locationObj);
		}

		if (obj.has("bounds")) {
			bounds = new EnvelopeFromJson(obj.getJSONObject("bounds"));
		}

		if (obj.has("viewport")) {
			viewport = new EnvelopeFromJson(obj.getJSONObject("viewport"));
		}
	}
}

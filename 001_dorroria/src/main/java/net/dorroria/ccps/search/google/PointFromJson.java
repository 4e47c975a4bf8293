/*
 * Builds an EPSG:4326 point from a JSON object's lng and lat, with longitude as x and latitude as
 * y; a missing key throws JSONException.
 */
package net.dorroria.ccps.search.google;

import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONException;
import org.json.JSONObject;

class PointFromJson extends Point {
	private static final long serialVersionUID = 8739641555226422985L;

	public PointFromJson(JSONObject obj) throws JSONException {
		super(SRS.EPSG4326, obj.getDouble("lng"), obj.getDouble("lat"));
	}
}

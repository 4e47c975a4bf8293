/*
 * Builds an EPSG:4326 envelope from a JSON object with southwest and northeast corners, each
 * parsed by PointFromJson. Min X and Y come from the southwest longitude and latitude, and max X
 * and Y from the northeast. A missing corner throws JSONException.
 */
package net.dorroria.ccps.search.google;

import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONException;
import org.json.JSONObject;

class EnvelopeFromJson extends Envelope {
	private static final long serialVersionUID = -176212158744609884L;

	public EnvelopeFromJson(JSONObject obj) throws JSONException {
		super(SRS.EPSG4326);
		Point southwest = new PointFromJson(obj.getJSONObject("southwest"));
		Point northeast = new PointFromJson(obj.getJSONObject("northeast"));
		setMinX(southwest.getX());
		setMinY(southwest.getY());
		setMaxX(northeast.getX());
		setMaxY(northeast.getY());
	}
}

/*
 * Base for Google result rows that works out a map point from the geometry a subclass supplies.
 * getData answers null for every name.
 */
package net.dorroria.ccps.search.google;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.overlay.feature.DisplayableFeature;
import net.dorroria.ccps.obj.panel.map.overlay.feature.FunctionSelectFeature;
import net.dorroria.ccps.search.DisplayableFeatureSearchResult;

public abstract class GoogleResultRow extends DisplayableFeatureSearchResult
		implements PopulatableFromJSON, DisplayableFeature, FunctionSelectFeature {

	@Override
	@ScriptCallable
	public Point getPointGeometry() {
		// Prefers the exact location, then the centroid of the bounds, then the centroid of the
		// viewport, and returns null when none is set. Each branch calls getGoogleGeometry again,
		// so that method must not return null.
		Point point = null;
		if (getGoogleGeometry().getLocation() != null) {
			point = getGoogleGeometry().getLocation();
		} else if (getGoogleGeometry().getBounds() != null) {
			point = getGoogleGeometry().getBounds().getCentroid();
		} else if (getGoogleGeometry().getViewport() != null) {
			point = getGoogleGeometry().getViewport().getCentroid();
		}
		return point;
	}

	public abstract GoogleGeometry getGoogleGeometry();

	@Override
	public String getData(String dataName) {
		return null;
	}
}

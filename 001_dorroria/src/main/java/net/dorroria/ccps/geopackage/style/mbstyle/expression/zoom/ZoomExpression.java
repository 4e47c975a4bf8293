/*
 * Expression that yields the current zoom: evaluate hands back the zoom level it was called with,
 * boxed as an Integer and ignoring the feature, and parse reads nothing, so no constructor
 * argument is needed.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.zoom;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class ZoomExpression extends AbstractMapBoxExpression {

	@Override
	public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
		return zoomLevel;
	}

	public double getZoomLevel() {
		return 0.0;
	}

	@Override
	public void parse(JSONArray expressionArray) throws MapBoxStyleException {
	}

}

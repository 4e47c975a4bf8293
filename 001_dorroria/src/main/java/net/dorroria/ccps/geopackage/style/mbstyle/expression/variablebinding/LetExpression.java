/*
 * Holds a let binding expression read from a JSON array; parse takes nothing from the array, and
 * evaluate returns Boolean false for any zoom and feature.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.expression.variablebinding;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.expression.AbstractMapBoxExpression;

import org.json.JSONArray;

public class LetExpression extends AbstractMapBoxExpression {

	/**
	 * Parsing happens at construction, so a MapBoxStyleException from parse would surface from
	 * this constructor.
	 */
	public LetExpression(JSONArray expression) throws MapBoxStyleException {
		parse(expression);
	}

	@Override
	public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
		return false;
	}

	@Override
	public void parse(JSONArray expressionArray) throws MapBoxStyleException {

	}

}

/*
 * Tests whether a feature carries an attribute: has checks that it is present, and any other
 * operator, compared case-insensitively, checks that it is absent.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.filter;

import java.util.Collection;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;

public class ExistensialFilter implements MapBoxFilter {

	private String operator;
	private String key;

	public ExistensialFilter(JSONArray filterParams) throws MapBoxStyleException {
		parse(filterParams);
	}

	@Override
	public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
		// The only constructor parses first, so operator is set whenever evaluate runs.
		if (operator.equalsIgnoreCase("has")) {
			return feature.hasData(key);
		} else {
			return !feature.hasData(key);
		}
	}

	@Override
	public void parse(JSONArray filterParams) throws MapBoxStyleException {
		if (filterParams.length() >= 2) {
			operator = filterParams.getString(0);
			// optString yields the empty default when the entry is JSON null, and the text of any
			// other value.
			key = filterParams.optString(1, "");
		} else {
			throw new MapBoxStyleException("Filter " + operator + " does not have the required inputs.");
		}
	}

	@Override
	public Collection<? extends String> getReferencedAttributes() {
		return null;
	}

	@Override
	public String getOperation() {
		return "existensial";
	}

	@Override
	public String getSQL() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

}

/*
 * Tests whether a feature attribute's value lies in a fixed set read from the filter array: in
 * checks membership, and any other operator, compared case-insensitively, checks non-membership.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;

public class SetMembershipFilter implements MapBoxFilter {

	private String operator;
	private String key;
	private Set<Object> values;

	public SetMembershipFilter(JSONArray filterParams) throws MapBoxStyleException {
		parse(filterParams);
	}

	@Override
	public void parse(JSONArray filterParams) throws MapBoxStyleException {
		if (filterParams.length() >= 3) {
			operator = filterParams.getString(0);
			key = filterParams.getString(1);
			values = new HashSet<>();
			// Every entry from index 2 on joins the set, so duplicates collapse and order is lost.
			for (int i = 2; i < filterParams.length(); i++) {
				values.add(filterParams.get(i));
			}
		} else {
			throw new MapBoxStyleException("Filter " + operator + " does not have the required inputs.");
		}
	}

	@Override
	public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
		if ("in".equalsIgnoreCase(operator)) {
			// Matching uses equals on the raw JSON values with no numeric or string conversion, so
			// an attribute whose type differs from the listed value's type never matches it.
			return values.contains(feature.getData(key));
		} else {
			return !values.contains(feature.getData(key));
		}
	}

	@Override
	public Collection<? extends String> getReferencedAttributes() {
		return null;
	}

	@Override
	public String getOperation() {
		return null;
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

/*
 * Combines child filters under one logical operator taken from the first array entry. Parsing
 * turns each later entry into a child through MapBoxStyleParser.getFilter, and evaluation walks
 * the children in order, stopping once the operator's result is settled.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;

import org.json.JSONArray;

public class CombiningFilter implements MapBoxFilter {

	private String operator;
	private List<VectorStyleExpression> filters;

	public CombiningFilter(JSONArray filterParams) throws MapBoxStyleException {
		parse(filterParams);
	}

	public CombiningFilter(String operator, List<VectorStyleExpression> filters) {
		this.operator = operator;
		this.filters = filters;
	}

	@Override
	public Object evaluate(int zoomLevel, GeoPackageFeature feature) throws MapBoxStyleException {

		// Each child must return a Boolean, or the cast fails; a null fails unboxing. all stops on
		// the first false, any on the first true, none on the first match.
		boolean matches = true;
		if (filters != null) {
			for (VectorStyleExpression filter : filters) {
				if ("all".equalsIgnoreCase(operator)) {
					boolean matchesFilter = (Boolean) filter.evaluate(zoomLevel, feature);
					if (!matchesFilter) {
						return false;
					}
				} else if ("any".equalsIgnoreCase(operator)) {
					boolean matchesFilter = (Boolean) filter.evaluate(zoomLevel, feature);
					if (matchesFilter) {
						return true;
					}
				} else if ("none".equalsIgnoreCase(operator)) {
					boolean matchesFilter = (Boolean) filter.evaluate(zoomLevel, feature);
					if (matchesFilter) {
						return false;
					}
				} else if ("not".equalsIgnoreCase(operator)) {
					boolean matchesFilter = (Boolean) filter.evaluate(zoomLevel, feature);
					// not looks only at the first child and returns its negation; later children
					// are never evaluated.
					return !matchesFilter;
				}
			}
		}

		// Reached when no child settled the result: all and none give true, any gives false, and
		// an unrecognized operator gives true. Example: any over children false, false lands here
		// and returns false.
		return !"any".equalsIgnoreCase(operator);
	}

	@Override
	public void parse(JSONArray filterParams) throws MapBoxStyleException {
		// Needs the operator plus at least one child, and every entry after index 0 must be a JSON
		// array.
		if (filterParams.length() >= 2) {
			operator = filterParams.getString(0);
			filters = new ArrayList<>();
			for (int i = 1; i < filterParams.length(); i++) {
				JSONArray nextFilter = filterParams.getJSONArray(i);
				filters.add(MapBoxStyleParser.getFilter(nextFilter));
			}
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
		return "combiningfilter";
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

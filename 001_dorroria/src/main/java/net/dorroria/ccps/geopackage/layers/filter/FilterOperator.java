/*
 * Wraps the operator text, such as = or BETWEEN, that GeoPackageQueryDefinition writes verbatim
 * between column and value.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import net.dorroria.ccps.ScriptCallable;

public class FilterOperator {

	private String value;
	
	public FilterOperator(String value) {
		this.value = value;
	}

	@ScriptCallable
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}

/*
 * Tests a property map and renders itself as filter or SQL text.
 */
package net.dorroria.ccps.geopackage.toc.filter;

import java.util.Map;

public interface Condition {
	boolean evaluate(Map<String, Object> props);

	String toFilter();

	String toSQL();

}

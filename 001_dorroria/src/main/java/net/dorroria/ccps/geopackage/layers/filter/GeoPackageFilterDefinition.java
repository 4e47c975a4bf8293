/*
 * Contract for one filter fragment: the columns it reads and its WHERE text.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.Set;

public interface GeoPackageFilterDefinition
{

	public Set<String> getColumns();

	public String getWhere();
}

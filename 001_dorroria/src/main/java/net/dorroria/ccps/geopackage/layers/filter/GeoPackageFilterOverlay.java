/*
 * Declares what a filterable overlay offers to a filter builder. It lists the queryable columns,
 * the operators allowed for a column, and the value choices for a field. It also adds conditions
 * either to a top-level filter or to a pending subquery, reads both back, and clears either one.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.Collection;
import java.util.Map;

import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;

public interface GeoPackageFilterOverlay
{

	public Collection<GeoPackageDataColumns.DataColumn> getQueryableFields();

	public Collection<FilterOperator> getQueryOperators(GeoPackageDataColumns.DataColumn column, Boolean isSubQuery);

	public Collection<MarkerFieldChoice> getFieldValues(String fieldName);

	public void addQuery(GeoPackageDataColumns.DataColumn field, FilterOperator filterOperator, Map<String, MarkerFieldChoice> fields, String filterValue);

	public void addSubQuery(GeoPackageDataColumns.DataColumn field, FilterOperator filterOperator, Map<String, MarkerFieldChoice> fields, String filterValue);

	public void addSubQuery();

	public GeoPackageFilter getQueryDefinition();

	public GeoPackageSubQueryDefinition getSubQueryDefinition();

	public void clearQuery();

	public void clearSubQuery();
}

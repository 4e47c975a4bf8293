/*
 * Collects filter definitions in order and turns them into one query. getQuery concatenates each
 * definition's WHERE fragment in list order, and merges their column names without duplicates,
 * keeping first-seen order.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

public class GeoPackageFilter
{

	private List<GeoPackageFilterDefinition> definitions = new ArrayList<>();

	public List<GeoPackageFilterDefinition> getDefinitions()
	{
		return definitions;
	}

	public void setDefinitions(List<GeoPackageFilterDefinition> definitions)
	{
		// Keeps the given list itself, so addDefinition and clear act on the caller's list
		// afterwards.
		this.definitions = definitions;
	}

	public void addDefinition(GeoPackageFilterDefinition filter)
	{
		definitions.add(filter);
	}

	@ScriptCallable
	public GeoPackageExtendedQuery getQuery()
	{
		Set<String> columns = new LinkedHashSet<>();
		StringBuilder sql = new StringBuilder();
		for (GeoPackageFilterDefinition definition : definitions)
		{
			columns.addAll(definition.getColumns());
			sql.append(definition.getWhere());
		}
		// An empty list, or fragments that are all empty, give a null SQL text rather than an
		// empty string.
		return new GeoPackageExtendedQuery(sql.toString().isEmpty() ? null : sql.toString(), columns);
	}

	public void clear()
	{
		definitions.clear();
	}

}

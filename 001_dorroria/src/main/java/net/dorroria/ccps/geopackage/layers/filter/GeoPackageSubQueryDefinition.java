/*
 * Groups several filter definitions so they render as one bracketed WHERE fragment. Because it is
 * a GeoPackageFilterDefinition itself, it can sit inside a GeoPackageFilter or another subquery.
 * getWhere and getColumns walk the child list in order. getQuery renders the same children without
 * brackets, the way a top-level filter does.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.dorroria.ccps.ScriptCallable;

public class GeoPackageSubQueryDefinition implements GeoPackageFilterDefinition
{

	private List<GeoPackageFilterDefinition> definitions = new ArrayList<>();

	public GeoPackageSubQueryDefinition()
	{

	}

	public GeoPackageSubQueryDefinition(List<GeoPackageFilterDefinition> definitions)
	{
		// Keeps the given list itself, so later addDefinition, addDefinitions and clear calls
		// change the caller's list.
		this.definitions = definitions;
	}

	public List<GeoPackageFilterDefinition> getDefinitions()
	{
		return definitions;
	}

	public void setDefinitions(List<GeoPackageFilterDefinition> definitions)
	{
		this.definitions = definitions;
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
		// An empty child list gives null SQL rather than an empty string.
		return new GeoPackageExtendedQuery(sql.toString().isEmpty() ? null : sql.toString(), columns);
	}

	public void clear()
	{
		definitions.clear();
	}

	@Override
	public Set<String> getColumns()
	{
		// Ordered set, so a column used by several children appears once, at its first position.
		Set<String> columns = new LinkedHashSet<>();
		for (GeoPackageFilterDefinition definition : definitions )
		{
			columns.addAll(definition.getColumns());
		}
		return columns;
	}

	@Override
	public String getWhere()
	{

		// Children are joined unchanged, so their logic prefixes sit inside the brackets, as in
		// "(a = 1 OR b = 2)". An empty list gives "()".
		StringBuilder sql = new StringBuilder("(");
		for (GeoPackageFilterDefinition definition : definitions)
		{

			sql.append(definition.getWhere());
		}
		sql.append(")");
		return sql.toString();
	}

	public void addDefinitions(List<GeoPackageFilterDefinition> sub)
	{
		definitions.addAll(sub);
	}

	public void addDefinition(GeoPackageFilterDefinition sub)
	{
		definitions.add(sub);
	}
}

/*
 * Represents one condition, made of column, operator and value(s), with an optional AND or OR in
 * front, and renders it as an SQL WHERE fragment. getWhere joins the prefix, the column name and
 * the operator text. getEncodedValueClause then shapes the values to suit the operator, and
 * getEncodedValue quotes each non-numeric value. A null logic gives no prefix, which suits the
 * first condition in a sequence concatenated by GeoPackageFilter or GeoPackageSubQueryDefinition.
 */
package net.dorroria.ccps.geopackage.layers.filter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import net.dorroria.ccps.geopackage.columns.GeoPackageDataColumns;
import net.dorroria.ccps.obj.panel.map.overlay.feature.location.MarkerFieldChoice;

import org.apache.commons.lang.math.NumberUtils;

public class GeoPackageQueryDefinition implements GeoPackageFilterDefinition
{

	private GeoPackageDataColumns.DataColumn column;
	private FilterOperator operator;
	private Collection<String> values;
	private MarkerFieldChoice field;
	private LogicOperator logic;

	public GeoPackageQueryDefinition(GeoPackageDataColumns.DataColumn column, FilterOperator operator, MarkerFieldChoice field, Collection<String> values, LogicOperator logic)
	{
		this.column = column;
		this.operator = operator;
		this.field = field;
		this.values = values;
		this.logic = logic;
	}

	public GeoPackageDataColumns.DataColumn getColumn()
	{
		return column;
	}

	public void setColumn(GeoPackageDataColumns.DataColumn column)
	{
		this.column = column;
	}

	public FilterOperator getOperator()
	{
		return operator;
	}

	public void setOperator(FilterOperator operator)
	{
		this.operator = operator;
	}

	public Collection<String> getValues()
	{
		return values;
	}

	public void setValues(Collection<String> value)
	{
		this.values = value;
	}

	public MarkerFieldChoice getField()
	{
		return field;
	}

	public void setField(MarkerFieldChoice field)
	{
		this.field = field;
	}

	public LogicOperator getLogic()
	{
		return logic;
	}

	public void setLogic(LogicOperator logic)
	{
		this.logic = logic;
	}

	/**
	 * Example: logic AND, column depth, operator >= and values [10] give " AND depth >= 10". The
	 * spaces around the logic word keep concatenated fragments apart.
	 */
	@Override
	public String getWhere()
	{
		StringBuilder where = new StringBuilder();

		where.append(logic == null ? "" : " " + logic.name() + " ");
		where.append(column.getColumnName() + " ");
		where.append(operator.getValue() + " ");
		where.append(getEncodedValueClause());
		return where.toString();
	}

	private String getEncodedValueClause()
	{
		
		Iterator<String> it = values.iterator();
		// BETWEEN is tested before IN and needs at least two values, else next() throws
		// NoSuchElementException. Only the first two are used: [1, 5] gives "1 AND 5".
		if (operator.getValue().toUpperCase().contains("BETWEEN"))
		{
			return getEncodedValue(it.next()) + " AND " + getEncodedValue(it.next());
		}
		else if (operator.getValue().toUpperCase().contains("IN"))
		{
			// Any other operator whose text contains IN lists every value in brackets: [a, b]
			// gives "('a','b')".
			StringBuilder in = new StringBuilder("(");
			while (it.hasNext())
			{
				in.append(getEncodedValue(it.next()));
				if (it.hasNext())
				{
					in.append(",");
				}
			}
			in.append(")");
			return in.toString();
		}
		else
		{
			// All remaining operators use only the first value. An empty collection throws
			// NoSuchElementException.
			return getEncodedValue(it.next());
		}
	}

	private String getEncodedValue(String value)
	{
		// Strings that commons-lang NumberUtils.isNumber accepts, such as 10 or 2.5, go out
		// unquoted.
		if (NumberUtils.isNumber(value))
		{
			return value;
		}
		else
		{
			// Quote as an SQL string literal, doubling embedded single quotes
			return "'" + String.valueOf(value).replace("'", "''") + "'";
		}
	}

	@Override
	public Set<String> getColumns()
	{
		// Reports only this condition's column, which GeoPackageFilter and subqueries merge with
		// the others.
		Set<String> columns = new LinkedHashSet<>();
		columns.add(getColumn().getColumnName());
		return columns;
	}
}

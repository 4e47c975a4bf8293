/*
 * Joins a condition to the one before it; the constant name goes into the SQL.
 */
package net.dorroria.ccps.geopackage.layers.filter;

public enum LogicOperator
{

	AND, OR
}

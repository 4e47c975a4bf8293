/*
 * Joins two conditions with AND, both when evaluating a property map and when producing filter or
 * SQL text. Each pair is wrapped in parentheses so nesting keeps its grouping.
 */
package net.dorroria.ccps.geopackage.toc.filter;

import java.util.Map;

/**
 * Two conditions joined by AND.
 */
public class CondConjunction implements Condition {

	private final Condition lhs;
	private final Condition rhs;

	public CondConjunction(Condition lhs, Condition rhs) {
		this.lhs = lhs;
		this.rhs = rhs;
	}

	@Override
	public boolean evaluate(Map<String, Object> props) {
		// && stops early: when lhs is false, rhs is never evaluated.
		return lhs.evaluate(props) && rhs.evaluate(props);
	}

	@Override
	public String toFilter() {
		return "(" + lhs.toFilter() + " AND " + rhs.toFilter() + ")";
	}

	@Override
	public String toSQL() {
		return "(" + lhs.toSQL() + " AND " + rhs.toSQL() + ")";
	}
}

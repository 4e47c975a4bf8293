/*
 * Inverts a condition: evaluate returns the operand's opposite. The filter and SQL texts put NOT
 * inside parentheses, so an operand text "x = 1" becomes "(NOT x = 1)".
 */
package net.dorroria.ccps.geopackage.toc.filter;

import java.util.Map;

/**
 * The negation of a condition.
 */
public class CondNegation implements Condition {

	private final Condition operand;

	public CondNegation(Condition operand) {
		this.operand = operand;
	}

	@Override
	public boolean evaluate(Map<String, Object> props) {
		return !operand.evaluate(props);
	}

	@Override
	public String toFilter() {
		return "(NOT " + operand.toFilter() + ")";
	}

	@Override
	public String toSQL() {
		return "(NOT " + operand.toSQL() + ")";
	}
}

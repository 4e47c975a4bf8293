/*
 * Compares one named property in a feature's property map against a fixed text value under an
 * Operator, and renders the same comparison as bracketed filter text or as a SQL expression.
 * evaluate finds the property with getMapValueById, treats an empty comparison value as a
 * null-or-blank test, and otherwise parses the text to the property's runtime type before passing
 * it to a typed doComparison overload. Only the six relational operators are evaluated; IN, LIKE,
 * BETWEEN and IS_NULL have text for filters and SQL but no evaluation branch. toSQL applies the
 * same empty-value rule as evaluate.
 */
package net.dorroria.ccps.geopackage.toc.filter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.filter.FilterOperator;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class CondComparison implements Condition {

	private static final Logger LOG = LoggerFactory.getLogger();

	/**
	 * Each constant carries the operator text used by toFilter, toSQL and values(Boolean).
	 */
	public enum Operator {
		EQUAL("="),
		NOT_EQUAL("<>"),
		GREATER(">"),
		GREATER_OR_EQUAL(">="),
		LESS("<"),
		LESS_OR_EQUAL("<="),
		IN("IN"),
		LIKE("LIKE"),
		BETWEEN("BETWEEN"),
		IS_NULL("IS NULL");
		private String value = null;

		Operator(String value) {
			this.value = value;
		}

		@ScriptCallable
		public String getValue() {
			return value;
		}
		
		/**
		 * Enum constants are shared, so this changes the text for every condition that uses the
		 * operator.
		 */
		public void setValue(String value) {
			this.value = value;
		}
		
		/**
		 * Builds operator choices in declaration order, with null counted as not negated. When
		 * negated each text gets a NOT prefix, such as NOT = or NOT LIKE, except IS_NULL, which
		 * becomes IS NOT NULL.
		 */
		public static Collection<FilterOperator> values(Boolean negated) {
			Collection<FilterOperator> operators = new LinkedHashSet<FilterOperator>();
			negated = negated==null ? false : negated;
			if(!negated) {
				for (Operator op : Operator.values()) {
					operators.add(new FilterOperator(op.getValue()));
				} 
			} else {
				for (Operator op : Operator.values()) {
					if(!op.equals(Operator.IS_NULL))
						operators.add(new FilterOperator("NOT " + op.getValue()));
					else
						operators.add(new FilterOperator("IS NOT NULL"));
				} 
			}
			return operators;
		}
	}

	private String prop;
	private Operator op;
	private String value;
	/**
	 * For values of ordinary size any nonzero difference is larger than this, so EQUAL is in
	 * effect exact: 1.0 against 1.0000001 is not equal.
	 */
	private static final double EPSILON = 1.e-20;

	public CondComparison(String prop, Operator op, String value) {
		this.prop = prop;
		this.op = op;
		this.value = value;
	}

	@Override
	public boolean evaluate(Map<String, Object> props) {
		Object pValue = getMapValueById(prop, props);
		try {
			// Null, blank, '' and "" all count as empty. EQUAL then holds when the property is
			// missing, null or blank, and NOT_EQUAL when it has non-blank text; other operators
			// log and give false.
			if (value == null || value.trim().equals("") || value.trim().equals("''") || value.trim().equals("\"\"") ) {
				String pVal = (pValue == null) ? null : pValue.toString();
				if (op == Operator.EQUAL) {
					return (pVal == null) || pVal.trim().equals("");
				} 
				else if (op == Operator.NOT_EQUAL) {
					return (pVal != null) && !pVal.trim().equals("");
				}
				else {
					LOG.warn(CondComparison.class, "Unable to evaluate " + toFilter());
					return false;
				}
			}
			// Only Integer, Long, Number (Float & Double), and String property values
			// can be compared.
			if (pValue instanceof Integer) {
				// Integer and Long are tested before Number so they compare exactly rather than as
				// doubles. The value text is parsed to the property's type, so 3.5 against an
				// Integer property throws NumberFormatException and evaluate returns false.
				return doComparison((Integer) pValue, Integer.parseInt(value));
			}
			else if (pValue instanceof Long) {
				return doComparison((Long) pValue, Long.parseLong(value));
			}
			else if (pValue instanceof Number) {
				return doComparison((Number) pValue, Double.parseDouble(value));
			}
			else if (pValue instanceof String) {
				return doComparison((String) pValue, value);
			}
			else {
				// Other types, such as Boolean, and a missing property (null) are logged and
				// treated as no match.
				LOG.warn(CondComparison.class, "Unable to evaluate " + toFilter());
				return false;
			}
		}
		catch (NumberFormatException e) {
			// Only parse failures are caught; the IllegalArgumentException thrown for an
			// unsupported operator reaches the caller.
			return false;
		}
	}

	/**
	 * Tries the exact key first, then the first key that matches ignoring case, in the map's
	 * iteration order. A null map or no match gives null, and Height finds an entry stored as
	 * HEIGHT.
	 */
	public static Object getMapValueById(String id, Map<String, Object> values) {
		if (values != null) {
			if (values.containsKey(id))
				return values.get(id);
			// If the map doesn't contain the given id, it is possibly
			// because of capitalization differences
			for (String key : values.keySet()) {
				if (key.equalsIgnoreCase(id))
					return values.get(key);
			}
		}
		return null;

	}

	private boolean doComparison(Integer comparator, int val) {
		if (comparator == null) {
			if (op == Operator.EQUAL || op == Operator.NOT_EQUAL)
				return false;
			else
				throw new IllegalArgumentException("Type mismatch: cannot compare null with an integer");
		}
		boolean check = false;
		switch(op) {
		case EQUAL:
			check = comparator == val;
			break;
		case NOT_EQUAL:
			check = comparator != val;
			break;
		case GREATER:
			check = comparator > val;
			break;
		case GREATER_OR_EQUAL:
			check = comparator >= val;
			break;
		case LESS:
			check = comparator < val;
			break;
		case LESS_OR_EQUAL:
			check = comparator <= val;
			break;
		default:
			throw new IllegalArgumentException("Type mismatch");
		}
		return check;
	}

	private boolean doComparison(Long comparator, long val) {
		if (comparator == null) {
			if (op == Operator.EQUAL || op == Operator.NOT_EQUAL)
				return false;
			else
				throw new IllegalArgumentException("Type mismatch: cannot compare null with a real number");
		}
		boolean check = false;
		switch(op) {
		case EQUAL:
			check = comparator == val;
			break;
		case NOT_EQUAL:
			check = comparator != val;
			break;
		case GREATER:
			check = comparator.longValue() > val;
			break;
		case GREATER_OR_EQUAL:
			check = comparator.longValue() >= val;
			break;
		case LESS:
			check = comparator.longValue() < val;
			break;
		case LESS_OR_EQUAL:
			check = comparator.longValue() <= val;
			break;
		default:
			throw new IllegalArgumentException("Type mismatch");
		}
		return check;
	}

	private boolean doComparison(Number comparatorNumber, double val) {
		if (comparatorNumber == null) {
			if (op == Operator.EQUAL || op == Operator.NOT_EQUAL)
				return false;
			else
				throw new IllegalArgumentException("Type mismatch: cannot compare null with a real number");
		}
		boolean check = false;
		double comparator = comparatorNumber.doubleValue();
		switch(op) {
		case EQUAL:
			// Equality uses the EPSILON tolerance, while the ordering operators compare the
			// doubles directly.
			check = Math.abs(comparator - val) <= EPSILON;
			break;
		case NOT_EQUAL:
			check = Math.abs(comparator - val) > EPSILON;
			break;
		case GREATER:
			check = comparator > val;
			break;
		case GREATER_OR_EQUAL:
			check = comparator >= val;
			break;
		case LESS:
			check = comparator < val;
			break;
		case LESS_OR_EQUAL:
			check = comparator <= val;
			break;
		default:
			throw new IllegalArgumentException("Type mismatch");
		}
		return check;
	}
	
	/**
	 * Non-greedy, so only the first bracketed span is captured: "[a] and [b]" yields a.
	 */
	private static Pattern FUNCTION_PATTERN = Pattern.compile("\\[(.*?)\\]", Pattern.CASE_INSENSITIVE);
	/**
	 * Returns null for null input or when no bracketed span is present.
	 */
	public static String readAttribute(String function) {
		String attr = null;
		if(function != null)
		{
			Matcher m = FUNCTION_PATTERN.matcher(function);
			if(m.find()) attr = m.group(1);
		}
		return attr;
	}

	private boolean doComparison(String comparator, String val) {
		// The string value here is only unquoted when it is surrounded by quotes
		// of the same type.
		if(val != null && val.matches("^(['\"]).*\\1$"))
		{
			val = val.substring(1, val.length() - 1); // remove first and last characters...
		}
		// TODO : this really needs to be handled better
		String attribute = readAttribute(val);
		// When the unquoted value holds a bracketed attribute and also contains the text value, as
		// in "[height] value", the result is a match whatever the property holds.
		if(attribute != null && val.contains("value")) {
			return true;
		}
		if (comparator == null) {
			if (op == Operator.EQUAL || op == Operator.NOT_EQUAL)
				return false;
			else
				throw new IllegalArgumentException("Type mismatch: cannot compare null with a real number");
		}
		boolean check = false;
		switch(op) {
		case EQUAL:
			// Equality ignores case, so abc equals ABC. The ordering cases use case-sensitive
			// compareTo, so abc > ABC holds because lowercase letters sort after uppercase.
			check = comparator.equalsIgnoreCase(val);
			break;
		case NOT_EQUAL:
			check = !comparator.equalsIgnoreCase(val);
			break;
		case GREATER:
			check = comparator.compareTo(val) > 0;
			break;
		case GREATER_OR_EQUAL:
			check = comparator.compareTo(val) >= 0;
			break;
		case LESS:
			check = comparator.compareTo(val) < 0;
			break;
		case LESS_OR_EQUAL:
			check = comparator.compareTo(val) <= 0;
			break;
		default:
			throw new IllegalArgumentException("Type mismatch");
		}
		return check;
	}

	@Override
	public String toString() {
		return "[prop=" + prop + ", op=" + op + ", value=" + value + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((op == null) ? 0 : op.hashCode());
		result = prime * result + ((prop == null) ? 0 : prop.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a CondComparison.
		if (getClass() != obj.getClass())
			return false;
		CondComparison other = (CondComparison) obj;
		if (op != other.op)
			return false;
		if (prop == null) {
			if (other.prop != null)
				return false;
		} else if (!prop.equals(other.prop))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toFilter() {
		// Produces output such as ([name] = 'abc') or ([height] > 10): numeric values stay bare
		// and any other value is wrapped in single quotes.
		StringBuilder filter = new StringBuilder();
		filter.append("([");
		filter.append(prop);
		filter.append("] ");
		filter.append(op.getValue());
		boolean isNumber = isNumber(value);
		filter.append(" ");
		if(isNumber)
		{
			filter.append(value);
		}
		else 
		{
			// This is a string value, which should probably be
			// surrounded by the single quotes to preserve case.
			filter.append("'" + value + "'");
		}
		filter.append(")");
		return filter.toString();
	}
	
	/**
	 * Accepts anything Double.parseDouble accepts, including 1e3, NaN and text with surrounding
	 * whitespace.
	 */
	public static boolean isNumber(String str) {
		if (str == null) {
			return false;
		}
		try {  
			Double.parseDouble(str);  
		} 
		catch (NumberFormatException nfe) {  
			return false;  
		}
		return true;
	}

	@Override
	public String toSQL() {
		StringBuilder sb = new StringBuilder();
		// For an empty value, EQUAL gives (p is null or length(trim(p)) = 0) and NOT_EQUAL gives
		// (p is not null and length(trim(p)) > 0).
		if ((op == Operator.EQUAL || op == Operator.NOT_EQUAL)
				&& (value == null || value.trim().equals("") || value.trim().equals("''")
						|| value.trim().equals("\"\""))) {
			sb.append("(");
			sb.append(prop);
			sb.append(" is ");
			if (op == Operator.NOT_EQUAL)
				sb.append("not ");
			sb.append("null ");
			if (op == Operator.NOT_EQUAL)
				sb.append("and ");
			else
				sb.append("or ");
			sb.append("length(trim(");
			sb.append(prop);
			sb.append(")) ");
			if (op == Operator.NOT_EQUAL)
				sb.append("> ");
			else
				sb.append("= ");
			sb.append("0)");
		} else {
			// Otherwise writes prop, operator and value, with one matching pair of outer quotes
			// removed first. A quoted '10' with GREATER gives height > 10, and O'Brien becomes
			// 'O''Brien'.
			sb.append(prop);
			sb.append(" ");
			sb.append(op.getValue());
			sb.append(" ");
			String val = value;
			if(val != null && val.matches("^(['\"]).*\\1$"))
			{
				val = val.substring(1, val.length() - 1); // remove first and last characters...
			}
			if (isNumber(val)) {
				sb.append(val);
			} else {
				// escape embedded single quotes for the SQL string literal
				sb.append("'").append(val == null ? null : val.replace("'", "''")).append("'");
			}
		}
		return sb.toString();
	}

}

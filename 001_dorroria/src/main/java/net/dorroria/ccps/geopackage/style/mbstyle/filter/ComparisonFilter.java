/*
 * Compares one feature attribute against a literal from a filter array, or against a list of
 * values when built with the in function. evaluate compares both sides as numbers when both parse,
 * and otherwise as strings; getSQL renders equality and inequality as a SQL condition with a
 * quoted identifier and literal.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comparison filter is one of the standard comparison operations: ==, !=, >, <,
 * >=, or <=.
 *
 */
public class ComparisonFilter implements MapBoxFilter {

	private String operator;
	private String key;
	private List<Object> values;
	/**
	 * Set only through the four-argument constructor; parse leaves it null, so parsed filters
	 * always take the single-value path.
	 */
	private String function;

	public ComparisonFilter(JSONArray filterParams) throws MapBoxStyleException {
		parse(filterParams);
	}

	public ComparisonFilter(String operator, String key, List<Object> values, String function) {
		this.operator = operator;
		this.key = key;
		this.values = values;
		this.function = function;
	}

	@Override
	public Object evaluate(int zoomLevel, GeoPackageFeature feature) {
		Object featureValue = feature.getData(key);

		// A missing attribute or an empty value list makes the filter false, whatever the
		// operator.
		if (featureValue != null && values != null && !values.isEmpty()) {
			if (function == null) {
				Object value = values.iterator().next();
				Object comparisonValue = value.toString();

				// Both sides become Double when both parse, otherwise both stay strings, so "5"
				// equals 5 (5.0 against 5.0) but "5" does not equal "five".
				try {
					featureValue = Double.valueOf(featureValue.toString());
					comparisonValue = Double.valueOf(value.toString());
				} catch (Exception e) {
					featureValue = featureValue.toString();
					comparisonValue = value.toString();
				}

				if ("==".equalsIgnoreCase(operator)) {
					return featureValue.equals(comparisonValue);
				} else if ("!=".equalsIgnoreCase(operator)) {
					return !featureValue.equals(comparisonValue);
				} else {
					// Ordering needs numbers on both sides; if either fails to parse the filter is
					// false. An unknown operator falls through to the final false.
					try {
						Double featureNumberValue = Double.valueOf(featureValue.toString());
						Double comparisonNumberValue = Double.valueOf(comparisonValue.toString());

						if (">".equalsIgnoreCase(operator)) {
							return featureNumberValue > comparisonNumberValue;
						} else if (">=".equalsIgnoreCase(operator)) {
							return featureNumberValue >= comparisonNumberValue;
						} else if ("<".equalsIgnoreCase(operator)) {
							return featureNumberValue < comparisonNumberValue;
						} else if ("<=".equalsIgnoreCase(operator)) {
							return featureNumberValue <= comparisonNumberValue;
						}
					} catch (Exception e) {
						return false;
					}
				}
			} else {
				// With in, == is true when any listed value matches and != is true when any listed
				// value differs; any other function gives false.
				if ("in".equals(function)) {
					if ("==".equalsIgnoreCase(operator)) {
						for (Object value : values) {
							Object comparisonValue = value.toString();
							try {
								featureValue = Double.valueOf(featureValue.toString());
								comparisonValue = Double.valueOf(value.toString());
							} catch (Exception e) {
								featureValue = featureValue.toString();
								comparisonValue = value.toString();
							}
							if (featureValue.equals(comparisonValue)) {
								return true;
							}
						}
					} else if ("!=".equalsIgnoreCase(operator)) {
						for (Object value : values) {
							Object comparisonValue = value.toString();
							try {
								featureValue = Double.valueOf(featureValue.toString());
								comparisonValue = Double.valueOf(value.toString());
							} catch (Exception e) {
								featureValue = featureValue.toString();
								comparisonValue = value.toString();
							}
							if (!featureValue.equals(comparisonValue)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	@Override
	public void parse(JSONArray filterParams) throws MapBoxStyleException {
		// Needs operator, key and a value; entries past index 2 are ignored, so exactly one value
		// is stored.
		if (filterParams.length() >= 3) {
			operator = filterParams.getString(0);
			key = filterParams.getString(1);
			Object value = filterParams.get(2);
			values = new ArrayList<>();
			values.add(value);

			// Detect if this is another expression instead of a single value
			if (value instanceof JSONArray || value instanceof JSONObject) {
				throw new MapBoxStyleException("Filter " + operator + " does not have the required inputs.");
			}
		} else {
			throw new MapBoxStyleException("Filter " + operator + " does not have the required inputs.");
		}
	}

	@Override
	public Collection<? extends String> getReferencedAttributes() {
		return null;
	}

	@Override
	public String getOperation() {
		return operator;
	}

	@Override
	public String getSQL() {
		// Only == and != over exactly one value produce SQL; every other case returns null.
		// Example: key name and value O'Hara give "name" = 'O''Hara'.
		if (values != null && values.size() == 1) {
			if ("==".equalsIgnoreCase(operator)) {
				return getSQLIdentifier(key) + " = " + getSQLValue(values.get(0));
			} else if ("!=".equalsIgnoreCase(operator)) {
				return getSQLIdentifier(key) + " != " + getSQLValue(values.get(0));
			}
		}

		return null;
	}

	private String getSQLIdentifier(String name) {
		// Double embedded quotes so the key stays a single quoted column name
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private String getSQLValue(Object object) {
		if (object instanceof String) {
			// Double embedded quotes so the value stays a single SQL string literal
			return "'" + object.toString().replace("'", "''") + "'";
		} else {
			// Non-strings such as numbers and booleans are written unquoted through toString.
			return object.toString();
		}
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Object getValue() {
		// Returns the single comparison value, or null when there is none or several.
		if (values != null && values.size() == 1) {
			return values.get(0);
		} else {
			return null;
		}
	}

}

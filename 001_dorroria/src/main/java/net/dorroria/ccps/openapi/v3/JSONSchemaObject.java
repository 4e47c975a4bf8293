/*
 * Reads the JSON Schema validation keywords that every schema shares, and leaves structure and
 * "required" to the subclass through the abstract accessors. parse runs after the base class has
 * read "$ref" and the extensions. Each numeric keyword is stored as a boxed value that stays null
 * when its key is absent, so "no limit" stays distinct from zero. The setters let code build or
 * adjust a schema without JSON.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JSON Schema validation keywords that an OpenAPI 3.0 Schema Object takes over. "required" is
 * kept by the subclass, which shares one list down the schema tree.
 */
public abstract class JSONSchemaObject extends AbstractOpenAPIJSONObject {
	private String title;
	private Number multipleOf;
	private Number maximum;
	private Boolean exclusiveMaximum;
	private Number minimum;
	private Boolean exclusiveMinimum;
	private Integer maxLength;
	private Integer minLength;
	private String pattern;
	private Integer maxItems;
	private Integer minItems;
	private Integer maxProperties;
	private Integer minProperties;
	/**
	 * The enum values as strings, whatever their JSON type. Null when there is no "enum" keyword;
	 * empty when "enum" is an empty array.
	 */
	private List<String> enumerations;

	public abstract List<String> getRequired();

	public abstract void setRequired(List<String> required);

	@Override
	public void parse(JSONObject schema) {
		super.parse(schema);
		title = schema.optString("title", null);
		// In OpenAPI 3.0, exclusiveMaximum and exclusiveMinimum are booleans that modify maximum
		// and minimum rather than numbers of their own, so the limits are read separately from the
		// flags.
		multipleOf = optNumber(schema, "multipleOf");
		maximum = optNumber(schema, "maximum");
		minimum = optNumber(schema, "minimum");
		// has is checked first because optBoolean alone reports false for a missing key, which
		// would turn "not given" into an explicit false.
		exclusiveMaximum = schema.has("exclusiveMaximum") ? schema.optBoolean("exclusiveMaximum") : null;
		exclusiveMinimum = schema.has("exclusiveMinimum") ? schema.optBoolean("exclusiveMinimum") : null;
		maxLength = optInteger(schema, "maxLength");
		minLength = optInteger(schema, "minLength");
		pattern = schema.optString("pattern", null);
		maxItems = optInteger(schema, "maxItems");
		minItems = optInteger(schema, "minItems");
		maxProperties = optInteger(schema, "maxProperties");
		minProperties = optInteger(schema, "minProperties");
		JSONArray enumArray = schema.optJSONArray("enum");
		if (enumArray != null) {
			enumerations = new ArrayList<>();
			for (int i = 0; i < enumArray.length(); i++) {
				// String.valueOf turns each entry into text, so [1, true, "a"] becomes "1",
				// "true", "a", and a JSON null becomes "null".
				enumerations.add(String.valueOf(enumArray.get(i)));
			}
		}
	}

	/**
	 * Returns null for an absent key. For a present key, optNumber gives the number, parses a
	 * numeric string, or yields null when the value is not numeric.
	 */
	private static Number optNumber(JSONObject object, String key) {
		return object.has(key) ? object.optNumber(key) : null;
	}

	private static Integer optInteger(JSONObject object, String key) {
		Number number = optNumber(object, key);
		// intValue drops any fraction, so a maxLength of 3.7 is stored as 3.
		return number != null ? Integer.valueOf(number.intValue()) : null;
	}

	@ScriptCallable
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Number getMultipleOf() {
		return multipleOf;
	}

	public void setMultipleOf(Number multipleOf) {
		this.multipleOf = multipleOf;
	}

	public Number getMaximum() {
		return maximum;
	}

	public void setMaximum(Number maximum) {
		this.maximum = maximum;
	}

	public Boolean getExclusiveMaximum() {
		return exclusiveMaximum;
	}

	public void setExclusiveMaximum(Boolean exclusiveMaximum) {
		this.exclusiveMaximum = exclusiveMaximum;
	}

	public Number getMinimum() {
		return minimum;
	}

	public void setMinimum(Number minimum) {
		this.minimum = minimum;
	}

	public Boolean getExclusiveMinimum() {
		return exclusiveMinimum;
	}

	public void setExclusiveMinimum(Boolean exclusiveMinimum) {
		this.exclusiveMinimum = exclusiveMinimum;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	public Integer getMinItems() {
		return minItems;
	}

	public void setMinItems(Integer minItems) {
		this.minItems = minItems;
	}

	public Integer getMaxProperties() {
		return maxProperties;
	}

	public void setMaxProperties(Integer maxProperties) {
		this.maxProperties = maxProperties;
	}

	public Integer getMinProperties() {
		return minProperties;
	}

	public void setMinProperties(Integer minProperties) {
		this.minProperties = minProperties;
	}

	@ScriptCallable
	public List<String> getEnumerations() {
		return enumerations;
	}

	public void setEnumerations(List<String> enumerations) {
		this.enumerations = enumerations;
	}
}

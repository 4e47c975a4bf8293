/*
 * Holds one OpenAPI parameter, either parsed from JSON or built directly from a name, location and
 * value, plus a value set at run time. parse reads the descriptive fields and builds the schema.
 * The schema's type and enumerations drive the display helpers getParameterInfo,
 * getParameterDescription, getParameters, isEnumeration and isString. The current value is never
 * read from JSON; OperationObject reads it when building request URLs and checking required
 * parameters.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONObject;

public class ParameterObject extends AbstractOpenAPIJSONObject {
	private String name;
	private String in;
	private String description;
	private boolean required = false;
	private boolean deprecated = false;
	private boolean allowEmptyValue = false;
	private String style;
	private boolean explode = false;
	private boolean allowReserved = false;
	private SchemaObject schema;
	private Object example;
	private Map<String, ExampleObject> examples;
	/**
	 * Not filled by parse; only setContent assigns it.
	 */
	private Map<String, MediaTypeObject> content;

	/**
	 * Value to send; while null, OperationObject leaves the parameter out of built URLs.
	 */
	private String currentValue;
	/**
	 * Handed to the schema during parse; set only by the JSON constructor.
	 */
	private ComponentsObject components;

	public ParameterObject(String name, String currentValue, String in) {
		this.name = name;
		this.currentValue = currentValue;
		this.in = in;
	}

	public ParameterObject(JSONObject parameter, ComponentsObject components) {
		// Components must be assigned before parse, which hands them to the schema.
		this.components = components;
		parse(parameter);
	}

	@ScriptCallable
	public String getName() {
		return name;
	}

	@ScriptCallable
	public String getParameterInfo() {
		// Required parameters get a leading "*": a required integer query parameter limit prints
		// "*limit - integer (query)".
		StringBuilder content = new StringBuilder((required ? "*" : "") + name);
		if (getSchema() != null && getSchema().getType() != null) {
			content.append(" - " + getSchema().getType() + "");
		}
		if (getIn() != null) {
			content.append(" (" + getIn() + ")");
		}
		return content.toString();
	}

	@ScriptCallable
	public String getParameterDescription() {
		// No description means null, even when the schema has enumerations.
		if (description == null) {
			return null;
		}

		StringBuilder content = new StringBuilder(description);

		// Enumerations follow on a new line: description "Sort order" with values asc and desc
		// gives "Sort order\nAvailable values : asc, desc".
		if (getSchema() != null && getSchema().getEnumerations() != null) {
			content.append("\n");
			StringBuilder values = new StringBuilder();
			for (String enumeration : getSchema().getEnumerations()) {
				if (!values.toString().isEmpty()) {
					values.append(", ");
				}
				values.append(enumeration);

			}
			content.append("Available values : " + values.toString());
		}
		return content.toString();
	}

	@ScriptCallable
	public List<String> getParameters() {
		// Returns a new list of the schema's enumeration values, or null without a schema or
		// enumerations.
		if (getSchema() != null && getSchema().getEnumerations() != null) {
			List<String> parameters = new ArrayList<>();
			for (String enumeration : getSchema().getEnumerations()) {
				parameters.add(enumeration);
			}
			return parameters;
		}
		return null;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ScriptCallable
	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	@ScriptCallable
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@ScriptCallable
	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@ScriptCallable
	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	@ScriptCallable
	public boolean isAllowEmptyValue() {
		return allowEmptyValue;
	}

	public void setAllowEmptyValue(boolean allowEmptyValue) {
		this.allowEmptyValue = allowEmptyValue;
	}

	@ScriptCallable
	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	@ScriptCallable
	public boolean isExplode() {
		return explode;
	}

	public void setExplode(boolean explode) {
		this.explode = explode;
	}

	@ScriptCallable
	public boolean isAllowReserved() {
		return allowReserved;
	}

	public void setAllowReserved(boolean allowReserved) {
		this.allowReserved = allowReserved;
	}

	@ScriptCallable
	public SchemaObject getSchema() {
		return schema;
	}

	public void setSchema(SchemaObject schema) {
		this.schema = schema;
	}

	@ScriptCallable
	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	@ScriptCallable
	public Map<String, ExampleObject> getExamples() {
		return examples;
	}

	public void setExamples(Map<String, ExampleObject> examples) {
		this.examples = examples;
	}

	@Override
	public void parse(JSONObject parameter) {
		super.parse(parameter);
		// Missing text fields become null and missing flags false.
		name = parameter.optString("name", null);
		in = parameter.optString("in", null);
		description = parameter.optString("description", null);
		style = parameter.optString("style", null);
		required = parameter.optBoolean("required", false);
		deprecated = parameter.optBoolean("deprecated", false);
		allowEmptyValue = parameter.optBoolean("allowEmptyValue", false);
		explode = parameter.optBoolean("explode", false);
		allowReserved = parameter.optBoolean("allowReserved", false);

		JSONObject schema = parameter.optJSONObject("schema");
		if (schema != null) {
			// Only components is passed on; the other three schema arguments are null.
			this.schema = new SchemaObject(schema, null, components, null, null);
		}

		// Keeps the raw JSON value, whatever its type.
		example = parameter.opt("example");
		JSONObject examples = parameter.optJSONObject("examples");
		if (examples != null) {
			// Examples are merged into any existing map, so a later key replaces an earlier one of
			// the same name.
			if (this.examples == null) {
				this.examples = new HashMap<>();
			}
			for (String key : examples.keySet()) {
				this.examples.put(key, new ExampleObject(examples.getJSONObject(key)));
			}
		}

	}

	public Map<String, MediaTypeObject> getContent() {
		return content;
	}

	public void setContent(Map<String, MediaTypeObject> content) {
		this.content = content;
	}

	@ScriptCallable
	public String getCurrentValue() {
		return currentValue;
	}

	@ScriptCallable
	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	@ScriptCallable
	public boolean isEnumeration() {
		return getSchema() != null && getSchema().getEnumerations() != null;
	}

	@ScriptCallable
	public boolean isString() {
		// The type match ignores case.
		return getSchema() != null && "string".equalsIgnoreCase(getSchema().getType());
	}
}

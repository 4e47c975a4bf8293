/*
 * Reads a Header Object: a description, the required and deprecated flags, an optional schema and
 * an example. The components are stored before parse so the schema can be built against them. Both
 * flags default to false when absent.
 */
package net.dorroria.ccps.openapi.v3;

import org.json.JSONObject;

/**
 * A response header: a parameter without name and location.
 */
public class HeaderObject extends AbstractOpenAPIJSONObject {
	private String description;
	private boolean required;
	private boolean deprecated;
	private SchemaObject schema;
	private Object example;
	private ComponentsObject components;

	public HeaderObject(JSONObject header, ComponentsObject components) {
		this.components = components;
		parse(header);
	}

	@Override
	public void parse(JSONObject header) {
		super.parse(header);
		description = header.optString("description", null);
		required = header.optBoolean("required", false);
		deprecated = header.optBoolean("deprecated", false);
		JSONObject schema = header.optJSONObject("schema");
		if (schema != null) {
			// A "$ref" schema is kept as given. Unlike in MediaTypeObject, no lookup in the
			// components replaces it here.
			this.schema = new SchemaObject(schema, null, components, null, null);
		}
		// An explicit JSON null is stored as JSONObject.NULL; an absent key gives null.
		example = header.opt("example");
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public SchemaObject getSchema() {
		return schema;
	}

	public Object getExample() {
		return example;
	}
}

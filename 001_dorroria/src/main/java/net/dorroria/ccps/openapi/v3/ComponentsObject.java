package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The reusable schemas and parameters of "#/components". Schemas are added to the map while they
 * are read, so each can resolve references to those before it; references left over are resolved
 * once all are read.
 */
public class ComponentsObject extends AbstractOpenAPIJSONObject {
	private final Map<String, SchemaObject> schemas = new LinkedHashMap<>();
	private final Map<String, ParameterObject> parameters = new LinkedHashMap<>();

	public ComponentsObject(JSONObject components) {
		parse(components);
	}

	@Override
	public void parse(JSONObject components) {
		super.parse(components);
		JSONObject schemas = components.optJSONObject("schemas");
		if (schemas != null) {
			for (String key : schemas.keySet()) {
				this.schemas.put(key, new SchemaObject(schemas.getJSONObject(key), key, this, null, null));
			}
			for (SchemaObject schema : this.schemas.values()) {
				schema.updateSchemas();
			}
		}
		JSONObject parameters = components.optJSONObject("parameters");
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				this.parameters.put(key, new ParameterObject(parameters.getJSONObject(key), this));
			}
		}
	}

	public Map<String, SchemaObject> getSchemas() {
		return schemas;
	}

	public Map<String, ParameterObject> getParameters() {
		return parameters;
	}

	/**
	 * The schema named by the last segment of a "$ref", ignoring case, or null.
	 */
	SchemaObject getSchema(String ref) {
		String name = ref.substring(ref.lastIndexOf('/') + 1);
		for (Map.Entry<String, SchemaObject> entry : schemas.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}
}

/*
 * Reads a Discriminator Object: the name of the property whose value picks a schema, and the
 * optional map from those values to schema references.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The property that tells which of several schemas a value follows, with its value-to-schema map.
 */
public class DiscriminatorObject extends AbstractOpenAPIJSONObject {
	private String propertyName;
	private Map<String, String> mapping;

	public DiscriminatorObject(JSONObject discriminator) {
		parse(discriminator);
	}

	@Override
	public void parse(JSONObject discriminator) {
		super.parse(discriminator);
		propertyName = discriminator.optString("propertyName", null);
		JSONObject mapping = discriminator.optJSONObject("mapping");
		if (mapping != null) {
			// The map is created only when "mapping" exists, so getMapping returns null rather
			// than an empty map when it is absent. Each value must be a string, or getString
			// throws.
			this.mapping = new LinkedHashMap<>();
			for (String key : mapping.keySet()) {
				this.mapping.put(key, mapping.getString(key));
			}
		}
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Map<String, String> getMapping() {
		return mapping;
	}
}

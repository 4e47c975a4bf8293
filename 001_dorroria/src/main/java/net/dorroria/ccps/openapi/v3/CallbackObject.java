/*
 * Reads a Callback Object. Each non-extension key is a runtime expression whose object value
 * becomes a PathItemObject built with the shared components. The constructor stores the components
 * before parse runs.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Out-of-band requests the server may make: a path item per runtime expression.
 */
public class CallbackObject extends AbstractOpenAPIJSONObject {
	private final Map<String, PathItemObject> expressions = new LinkedHashMap<>();
	private ComponentsObject components;

	public CallbackObject(JSONObject callback, ComponentsObject components) {
		this.components = components;
		parse(callback);
	}

	@Override
	public void parse(JSONObject callback) {
		super.parse(callback);
		for (String key : callback.keySet()) {
			JSONObject pathItem = callback.optJSONObject(key);
			// super.parse has already collected the "x-" keys, and values that are not objects are
			// skipped.
			if (pathItem != null && !key.startsWith("x-")) {
				expressions.put(key, new PathItemObject(pathItem, key, components));
			}
		}
	}

	public Map<String, PathItemObject> getExpressions() {
		return expressions;
	}
}

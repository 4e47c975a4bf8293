package net.dorroria.ccps.openapi.v3;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * Base of the OpenAPI 3 objects: the "$ref" of a Reference Object and the "x-" specification
 * extensions that any object may carry.
 */
public abstract class AbstractOpenAPIJSONObject implements CCPSLoadable {
	private String ref;
	private Map<String, Object> specificationExtensions;

	/**
	 * Reads "$ref" and every "x-" key. A null object leaves both unset.
	 */
	public void parse(JSONObject object) {
		if (object == null) {
			return;
		}
		ref = object.optString("$ref", null);
		for (String key : object.keySet()) {
			if (key.startsWith("x-")) {
				if (specificationExtensions == null) {
					specificationExtensions = new HashMap<>();
				}
				specificationExtensions.put(key, object.get(key));
			}
		}
	}

	@ScriptCallable
	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public Map<String, Object> getSpecificationExtensions() {
		return specificationExtensions;
	}

	public void setSpecificationExtensions(Map<String, Object> specificationExtensions) {
		this.specificationExtensions = specificationExtensions;
	}
}

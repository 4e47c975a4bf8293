/*
 * Reads the XML hints of a schema from a JSON object. The constructor calls parse, which runs the
 * superclass parse and then copies five keys into fields for the getters.
 */
package net.dorroria.ccps.openapi.v3;

import org.json.JSONObject;

/**
 * How a schema is written as XML.
 */
public class XMLObject extends AbstractOpenAPIJSONObject {
	private String name;
	private String namespace;
	private String prefix;
	private boolean attribute;
	private boolean wrapped;

	public XMLObject(JSONObject xml) {
		parse(xml);
	}

	@Override
	public void parse(JSONObject xml) {
		super.parse(xml);
		// Each missing string key leaves its field null.
		name = xml.optString("name", null);
		namespace = xml.optString("namespace", null);
		prefix = xml.optString("prefix", null);
		// Both flags fall back to false when the key is absent.
		attribute = xml.optBoolean("attribute", false);
		wrapped = xml.optBoolean("wrapped", false);
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPrefix() {
		return prefix;
	}

	public boolean isAttribute() {
		return attribute;
	}

	public boolean isWrapped() {
		return wrapped;
	}
}

/*
 * Holds one server variable read from its JSON object. The constructor hands the object straight
 * to parse, which runs the superclass parse first and then reads "default", "description" and
 * "enum" into fields that the getters return.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A variable of a server URL template: its allowed values and default.
 */
public class ServerVariableObject extends AbstractOpenAPIJSONObject {
	/**
	 * Null when the JSON has no "enum" array. Callers must tell a null list apart from an empty
	 * one, since an empty array gives an empty list.
	 */
	private List<String> enumerations;
	private String defaultValue;
	private String description;

	public ServerVariableObject(JSONObject variable) {
		parse(variable);
	}

	@Override
	public void parse(JSONObject variable) {
		super.parse(variable);
		// optString with a null default leaves the field null when the key is absent, not an empty
		// string.
		defaultValue = variable.optString("default", null);
		description = variable.optString("description", null);
		JSONArray enumArray = variable.optJSONArray("enum");
		// The list is built only when "enum" is an array. Each element is read with getString in
		// array order, so ["a","b"] gives the list [a, b].
		if (enumArray != null) {
			enumerations = new ArrayList<>();
			for (int i = 0; i < enumArray.length(); i++) {
				enumerations.add(enumArray.getString(i));
			}
		}
	}

	public List<String> getEnumerations() {
		return enumerations;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}
}

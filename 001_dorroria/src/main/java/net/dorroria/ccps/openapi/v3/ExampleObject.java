/*
 * Reads an Example Object at construction: a summary, a description, and either a literal "value"
 * or an "externalValue". Each is null when absent.
 */
package net.dorroria.ccps.openapi.v3;

import org.json.JSONObject;

/**
 * A named example: an inline value or the URL of one.
 */
public class ExampleObject extends AbstractOpenAPIJSONObject {
	private String summary;
	private String description;
	private Object value;
	private String externalValue;

	public ExampleObject(JSONObject example) {
		parse(example);
	}

	@Override
	public void parse(JSONObject example) {
		super.parse(example);
		summary = example.optString("summary", null);
		description = example.optString("description", null);
		// opt keeps the value in its JSON form (object, array, string, number or boolean) with no
		// conversion. An explicit JSON null comes back as JSONObject.NULL, not as a Java null.
		value = example.opt("value");
		externalValue = example.optString("externalValue", null);
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return value;
	}

	public String getExternalValue() {
		return externalValue;
	}
}

/*
 * Reads the "info" object of an OpenAPI document into title, description and version strings, each
 * null when absent. The version is the API's own version, not the OpenAPI version, and all three
 * getters are exposed to scripts.
 */
package net.dorroria.ccps.openapi.v3;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONObject;

/**
 * The "info" object of an OpenAPI document.
 */
public class InfoObject extends AbstractOpenAPIJSONObject {
	private String title;
	private String description;
	private String version;

	public InfoObject(JSONObject info) {
		parse(info);
	}

	@Override
	public void parse(JSONObject info) {
		super.parse(info);
		title = info.optString("title", null);
		description = info.optString("description", null);
		version = info.optString("version", null);
	}

	@ScriptCallable
	public String getTitle() {
		return title;
	}

	@ScriptCallable
	public String getDescription() {
		return description;
	}

	@ScriptCallable
	public String getVersion() {
		return version;
	}
}

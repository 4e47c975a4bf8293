/*
 * Reads an External Documentation Object into a description and a URL, both strings taken at
 * construction and null when absent. The URL is stored without any check of its form.
 */
package net.dorroria.ccps.openapi.v3;

import org.json.JSONObject;

/**
 * A link to further documentation.
 */
public class ExternalDocumentationObject extends AbstractOpenAPIJSONObject {
	private String description;
	private String url;

	public ExternalDocumentationObject(JSONObject externalDocs) {
		parse(externalDocs);
	}

	@Override
	public void parse(JSONObject externalDocs) {
		super.parse(externalDocs);
		description = externalDocs.optString("description", null);
		url = externalDocs.optString("url", null);
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}
}

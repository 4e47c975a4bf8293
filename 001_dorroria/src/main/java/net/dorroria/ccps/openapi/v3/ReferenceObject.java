/*
 * Parses a reference entry using only the base class's parsing.
 */
package net.dorroria.ccps.openapi.v3;

import org.json.JSONObject;

public class ReferenceObject extends AbstractOpenAPIJSONObject {
	@Override
	public void parse(JSONObject reference) {
		super.parse(reference);
		
	}
}

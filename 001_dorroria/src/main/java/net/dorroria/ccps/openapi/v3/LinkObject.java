/*
 * Reads a Link Object at construction: the target operation by reference or by id, the parameter
 * and request-body values, a description and an optional server. The link's name comes from the
 * enclosing map and is stored before parse. Absent strings, maps and server leave their fields
 * null.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A design-time link from a response to another operation.
 */
public class LinkObject extends AbstractOpenAPIJSONObject {
	private String name;
	private String operationRef;
	private String operationId;
	private Map<String, Object> parameters;
	private Object requestBody;
	private String description;
	private ServerObject server;

	public LinkObject(JSONObject link, String name) {
		this.name = name;
		parse(link);
	}

	@Override
	public void parse(JSONObject link) {
		super.parse(link);
		operationRef = link.optString("operationRef", null);
		operationId = link.optString("operationId", null);
		description = link.optString("description", null);
		// Kept in its JSON form; it may be a literal or a runtime expression, and it is not
		// evaluated here.
		requestBody = link.opt("requestBody");
		JSONObject parameters = link.optJSONObject("parameters");
		if (parameters != null) {
			// toMap converts nested values to plain maps and lists. Values that are runtime
			// expressions are stored unevaluated, and the copy gives a LinkedHashMap.
			this.parameters = new LinkedHashMap<>(parameters.toMap());
		}
		JSONObject server = link.optJSONObject("server");
		if (server != null) {
			this.server = new ServerObject(server);
		}
	}

	public String getName() {
		return name;
	}

	public String getOperationRef() {
		return operationRef;
	}

	public String getOperationId() {
		return operationId;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public Object getRequestBody() {
		return requestBody;
	}

	public String getDescription() {
		return description;
	}

	public ServerObject getServer() {
		return server;
	}
}

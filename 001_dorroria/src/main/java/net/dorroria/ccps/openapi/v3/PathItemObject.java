/*
 * Reads a Path Item Object and turns each HTTP method key into an OperationObject. parse collects
 * the path-level parameters first, resolving references against the components, then the servers,
 * then walks the methods. Each operation gets a copy of the parameters gathered by then.
 * Operations are stored by lower-case method name.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operations available on one path. Each operation gets its own parameter map that starts
 * with the path-level parameters; its own parameters are added after them and replace those with
 * the same name.
 */
public class PathItemObject extends AbstractOpenAPIJSONObject {
	/**
	 * Only these eight keys become operations. Lookups are case-sensitive, so a "GET" key would be
	 * skipped.
	 */
	private static final String[] METHODS = { "get", "put", "post", "delete", "options", "head", "patch", "trace" };

	private String path;
	private String summary;
	private String description;
	private final Map<String, OperationObject> operations = new LinkedHashMap<>();
	private List<ServerObject> servers;
	/**
	 * Keyed by parameter name, so when two path-level parameters share a name, the later one is
	 * kept.
	 */
	private final LinkedHashMap<String, ParameterObject> parameters = new LinkedHashMap<>();
	private ComponentsObject components;

	/**
	 * An empty item whose operations are set in code.
	 */
	public PathItemObject(String path, String summary, String description) {
		this.path = path;
		this.summary = summary;
		this.description = description;
	}

	public PathItemObject(JSONObject pathItem, String path, ComponentsObject components) {
		this.path = path;
		this.components = components;
		parse(pathItem);
	}

	@Override
	public void parse(JSONObject pathItem) {
		super.parse(pathItem);
		summary = pathItem.optString("summary", null);
		description = pathItem.optString("description", null);

		JSONArray parametersArray = pathItem.optJSONArray("parameters");
		if (parametersArray != null) {
			for (int i = 0; i < parametersArray.length(); i++) {
				// Resolution happens before the name is read, so a "$ref" parameter is stored
				// under the name of the component it points to.
				ParameterObject parameter = resolve(new ParameterObject(parametersArray.getJSONObject(i), components));
				parameters.put(parameter.getName(), parameter);
			}
		}

		JSONArray serversArray = pathItem.optJSONArray("servers");
		if (serversArray != null) {
			servers = new ArrayList<>();
			for (int i = 0; i < serversArray.length(); i++) {
				servers.add(new ServerObject(serversArray.getJSONObject(i)));
			}
		}

		for (String method : METHODS) {
			JSONObject operation = pathItem.optJSONObject(method);
			if (operation != null) {
				// The method is passed upper-cased, so "get" becomes "GET", while the map key
				// stays lower-case. Because each operation gets a copy, changes made to one
				// operation's map reach neither the path item nor the other operations.
				operations.put(method, new OperationObject(operation, method.toUpperCase(), this, components,
						new LinkedHashMap<>(parameters)));
			}
		}
	}

	/**
	 * A "$ref" parameter is swapped for the components parameter named by the reference's last
	 * segment, ignoring case; unresolved references are kept as they are.
	 */
	private ParameterObject resolve(ParameterObject parameter) {
		if (parameter.getRef() != null && components != null) {
			// The name is the text after the last slash, so "#/components/parameters/limit" gives
			// "limit". With no slash, lastIndexOf returns -1 and the whole reference is used.
			String name = parameter.getRef().substring(parameter.getRef().lastIndexOf('/') + 1);
			for (Map.Entry<String, ParameterObject> entry : components.getParameters().entrySet()) {
				if (entry.getKey().equalsIgnoreCase(name)) {
					return entry.getValue();
				}
			}
		}
		return parameter;
	}

	public String getPath() {
		return path;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public List<ServerObject> getServers() {
		return servers;
	}

	public Map<String, ParameterObject> getParameters() {
		return parameters;
	}

	public OperationObject getGet() {
		return operations.get("get");
	}

	public void setGet(OperationObject get) {
		// Replaces any stored operation or adds one. A null argument is stored as a null value, so
		// the getter then returns null.
		operations.put("get", get);
	}

	public OperationObject getPut() {
		return operations.get("put");
	}

	public void setPut(OperationObject put) {
		operations.put("put", put);
	}

	public OperationObject getPost() {
		return operations.get("post");
	}

	public void setPost(OperationObject post) {
		operations.put("post", post);
	}

	public OperationObject getDelete() {
		return operations.get("delete");
	}

	public void setDelete(OperationObject delete) {
		operations.put("delete", delete);
	}

	/**
	 * options, head, patch and trace have getters only, so they are filled only by parse.
	 */
	public OperationObject getOptions() {
		return operations.get("options");
	}

	public OperationObject getHead() {
		return operations.get("head");
	}

	public OperationObject getPatch() {
		return operations.get("patch");
	}

	public OperationObject getTrace() {
		return operations.get("trace");
	}
}

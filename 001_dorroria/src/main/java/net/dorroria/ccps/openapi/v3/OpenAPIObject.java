package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root of an OpenAPI 3 document. Components are read before the paths, so references in the
 * paths resolve against them. Requests go to the selected server, which is the first listed
 * server until another is selected.
 */
public class OpenAPIObject extends AbstractOpenAPIJSONObject {
	private String openapi;
	private InfoObject info;
	private List<ServerObject> servers = new ArrayList<>();
	private PathsObject paths;
	private ComponentsObject components;
	private List<SecurityRequirementObject> security;
	private ExternalDocumentationObject externalDocs;
	private ServerObject selectedServer;

	public OpenAPIObject() {
	}

	public OpenAPIObject(JSONObject api) {
		parse(api);
	}

	@Override
	public void parse(JSONObject api) {
		super.parse(api);
		openapi = api.optString("openapi", null);
		JSONObject info = api.optJSONObject("info");
		if (info != null) {
			this.info = new InfoObject(info);
		}
		JSONArray serversArray = api.optJSONArray("servers");
		if (serversArray != null) {
			for (int i = 0; i < serversArray.length(); i++) {
				servers.add(new ServerObject(serversArray.getJSONObject(i)));
			}
		}
		JSONObject components = api.optJSONObject("components");
		if (components != null) {
			this.components = new ComponentsObject(components);
		}
		JSONObject paths = api.optJSONObject("paths");
		if (paths != null) {
			this.paths = new PathsObject(paths, this.components);
		}
		JSONArray securityArray = api.optJSONArray("security");
		if (securityArray != null) {
			security = new ArrayList<>();
			for (int i = 0; i < securityArray.length(); i++) {
				security.add(new SecurityRequirementObject(securityArray.getJSONObject(i)));
			}
		}
		JSONObject externalDocs = api.optJSONObject("externalDocs");
		if (externalDocs != null) {
			this.externalDocs = new ExternalDocumentationObject(externalDocs);
		}
	}

	public String getOpenapi() {
		return openapi;
	}

	@ScriptCallable
	public InfoObject getInfo() {
		return info;
	}

	@ScriptCallable
	public List<ServerObject> getServers() {
		return servers;
	}

	@ScriptCallable
	public PathsObject getPaths() {
		return paths;
	}

	public void setPaths(PathsObject paths) {
		this.paths = paths;
	}

	public ComponentsObject getComponents() {
		return components;
	}

	public List<SecurityRequirementObject> getSecurity() {
		return security;
	}

	public ExternalDocumentationObject getExternalDocs() {
		return externalDocs;
	}

	/**
	 * The path item stored under the exact path template, or null.
	 */
	@ScriptCallable
	public PathItemObject getPath(String path) {
		return paths != null ? paths.getPaths().get(path) : null;
	}

	/**
	 * The server chosen with setSelectedServer, else the first listed server, else null.
	 */
	@ScriptCallable
	public ServerObject getSelectedServer() {
		if (selectedServer == null && !servers.isEmpty()) {
			return servers.get(0);
		}
		return selectedServer;
	}

	@ScriptCallable
	public void setSelectedServer(ServerObject selectedServer) {
		this.selectedServer = selectedServer;
	}
}

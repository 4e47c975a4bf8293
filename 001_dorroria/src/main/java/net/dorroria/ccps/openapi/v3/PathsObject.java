/*
 * Parses the OpenAPI paths map into path items keyed by path, and groups their operations by tag
 * for scripts. The grouping is built by the first getOperationGroups call and then cached. Until
 * that call getOperations returns null, and later changes to the paths are not reflected.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONObject;

public class PathsObject extends AbstractOpenAPIJSONObject {
	/**
	 * Initialized here so that parse, called from the JSON constructor, has a map to fill; the map
	 * constructor replaces it.
	 */
	private Map<String, PathItemObject> paths = new HashMap<>();
	private Map<String, List<OperationObject>> groupOperations = null;
	private ComponentsObject components;

	public PathsObject(Map<String, PathItemObject> paths, ComponentsObject components) {
		this.paths = paths;
		this.components = components;
	}

	public PathsObject(JSONObject paths, ComponentsObject components) {
		this.components = components;
		parse(paths);
	}

	@Override
	public void parse(JSONObject paths) {
		for (String key : paths.keySet()) {
			this.paths.put(key, new PathItemObject(paths.getJSONObject(key), key, components));
		}
	}

	public Map<String, PathItemObject> getPaths() {
		return paths;
	}

	public void setPaths(Map<String, PathItemObject> paths) {
		this.paths = paths;
	}

	@ScriptCallable
	public Collection<String> getOperationGroups() {
		if (groupOperations == null) {
			groupOperations();
		}
		return groupOperations.keySet();
	}

	private void groupOperations() {
		// Visits each path in hash-map order, adding its operations in the fixed order delete,
		// get, head, options, patch, post, put.
		groupOperations = new HashMap<>();
		for (PathItemObject pathItem : paths.values()) {
			if (pathItem.getDelete() != null) {
				groupOperation(pathItem.getDelete());
			}
			if (pathItem.getGet() != null) {
				groupOperation(pathItem.getGet());
			}
			if (pathItem.getHead() != null) {
				groupOperation(pathItem.getHead());
			}
			if (pathItem.getOptions() != null) {
				groupOperation(pathItem.getOptions());
			}
			if (pathItem.getPatch() != null) {
				groupOperation(pathItem.getPatch());
			}
			if (pathItem.getPost() != null) {
				groupOperation(pathItem.getPost());
			}
			if (pathItem.getPut() != null) {
				groupOperation(pathItem.getPut());
			}
		}
	}

	private void groupOperation(OperationObject operation) {
		List<String> tags = operation.getTags();
		// An operation with exactly one tag goes under that tag; no tags or several tags put it
		// under Default.
		String group = "Default";
		if (tags != null && tags.size() == 1) {
			group = tags.get(0);
		}
		if (!groupOperations.containsKey(group)) {
			groupOperations.put(group, new ArrayList<OperationObject>());
		}
		groupOperations.get(group).add(operation);
	}

	public Collection<OperationObject> getOperations(String group) {
		// An unknown group also yields null.
		if (groupOperations != null) {
			return groupOperations.get(group);
		}
		return null;
	}
}

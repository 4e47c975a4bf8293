/*
 * Reads one "content" entry: its schema, a single example and a map of named examples. The media
 * type string is the key the entry appeared under, and it is passed in with the components before
 * parse runs.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONObject;

/**
 * One entry of a "content" map: the media type with its schema and examples. A schema given as a
 * "$ref" is replaced by the component schema it names, when there is one.
 */
public class MediaTypeObject extends AbstractOpenAPIJSONObject {
	private String mediaType;
	private SchemaObject schema;
	private Object example;
	private Map<String, ExampleObject> examples;
	private ComponentsObject components;

	public MediaTypeObject(JSONObject mediaTypeObject, String mediaType, ComponentsObject components) {
		this.mediaType = mediaType;
		this.components = components;
		parse(mediaTypeObject);
	}

	@Override
	public void parse(JSONObject mediaTypeObject) {
		super.parse(mediaTypeObject);
		JSONObject schema = mediaTypeObject.optJSONObject("schema");
		if (schema != null) {
			this.schema = new SchemaObject(schema, null, components, null, null);
			// Lookup needs both a reference and components. With no components object or no
			// matching name, the schema built from the "$ref" stays, so getSchema does not become
			// null when resolution fails.
			if (this.schema.getRef() != null && components != null) {
				SchemaObject component = components.getSchema(this.schema.getRef());
				if (component != null) {
					// The component instance itself is stored, not a copy, so every media type
					// that refers to it shares one object.
					this.schema = component;
				}
			}
		}
		example = mediaTypeObject.opt("example");
		JSONObject examples = mediaTypeObject.optJSONObject("examples");
		if (examples != null) {
			// Created only when "examples" exists, so getExamples returns null otherwise. Each
			// value must be a JSON object.
			this.examples = new LinkedHashMap<>();
			for (String key : examples.keySet()) {
				this.examples.put(key, new ExampleObject(examples.getJSONObject(key)));
			}
		}
	}

	@ScriptCallable
	public String getMediaType() {
		return mediaType;
	}

	@ScriptCallable
	public SchemaObject getSchema() {
		return schema;
	}

	@ScriptCallable
	public Object getExample() {
		return example;
	}

	public Map<String, ExampleObject> getExamples() {
		return examples;
	}
}

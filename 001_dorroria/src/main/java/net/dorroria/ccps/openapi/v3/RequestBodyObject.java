/*
 * Parses an OpenAPI request body JSON object into its description, required flag and a map from
 * media type name to MediaTypeObject, each built with the shared components. Alongside the parsed
 * data it holds the value a script chooses to send: either a plain object or a file, plus a
 * selected media type. setFile writes the file into both the file and value fields, and
 * getCurrentValue prefers the file. clear empties both, which makes hasContent return false.
 */
package net.dorroria.ccps.openapi.v3;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.FileManager;

import org.json.JSONObject;

public class RequestBodyObject extends AbstractOpenAPIJSONObject {
    private String description;
    private Map<String, MediaTypeObject> content;
    private boolean required = false;
    private Object currentValue;
    private File file;
    private String currentMediaType = null;
    private ComponentsObject components;

    public RequestBodyObject() {
    }

    /**
     * components must be set before parse, because parse hands it to every MediaTypeObject it
     * builds.
     */
    public RequestBodyObject(JSONObject requestBody, ComponentsObject components) {
        this.components = components;
        parse(requestBody);
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, MediaTypeObject> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaTypeObject> content) {
        this.content = content;
    }

    @ScriptCallable
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @ScriptCallable
    public Collection<MediaTypeObject> getMediaTypes() {
        // content stays null when the JSON had no "content" object, so callers get null here
        // rather than an empty collection.
        if (content != null) {
            return content.values();
        } else {
            return null;
        }
    }

    @Override
    public void parse(JSONObject requestBody) {
        super.parse(requestBody);
        required = requestBody.optBoolean("required", false);
        description = requestBody.optString("description", null);
        JSONObject contents = requestBody.optJSONObject("content");
        if (contents != null) {
            // A HashMap, so media types come back in no fixed order.
            content = new HashMap<String, MediaTypeObject>();
            for (String key : contents.keySet()) {
                content.put(key, new MediaTypeObject(contents.getJSONObject(key), key, components));
            }
        }
    }

    @ScriptCallable
    public Object getCurrentValue() {
        // The file wins: after setFile("a.txt") and then setCurrentValue("x"), this still returns
        // the file until clear is called.
        return file != null ? file : currentValue;
    }

    @ScriptCallable
    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }

    @ScriptCallable
    public File getFile() {
        return file;
    }

    @ScriptCallable
    public String getFileAsString() {
        // Returns null both when no file is set and when the path does not exist on disk at the
        // time of the call.
        if (file != null && file.exists()) {
            return FileManager.readTextFile(file);
        } else {
            return null;
        }
    }

    @ScriptCallable
    public String getFilePath() {
        if (file != null && file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    @ScriptCallable
    public void setFile(File file) {
        this.file = file;
        this.currentValue = this.file;
    }

    @ScriptCallable
    public void setFile(String path) {
        // Creating the File does not touch the disk, so a path that does not exist is accepted
        // here. It only shows up as null from getFileAsString and getFilePath.
        file = new File(path);
        currentValue = file;
    }

    @ScriptCallable
    public String getCurrentMediaType() {
        return currentMediaType;
    }

    @ScriptCallable
    public void setCurrentMediaType(String currentMediaType) {
        this.currentMediaType = currentMediaType;
    }

    @ScriptCallable
    public void clear() {
        this.currentValue = null;
        this.file = null;
    }

    @ScriptCallable
    public boolean hasContent() {
        return currentValue != null || file != null;
    }

}

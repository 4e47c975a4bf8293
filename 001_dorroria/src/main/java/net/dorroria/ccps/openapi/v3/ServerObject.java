/*
 * Holds an OpenAPI server entry: its URL, description and a map of named ServerVariableObject
 * values. It is either parsed from JSON or built from a bare URL.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

import org.json.JSONObject;

public class ServerObject extends AbstractOpenAPIJSONObject {
    private String url;
    private String description;
    private Map<String, ServerVariableObject> variables;

    /**
     * This constructor skips parse, so description and variables stay null.
     */
    public ServerObject(String url) {
        this.url = url;
    }

    public ServerObject(JSONObject server) {
        parse(server);
    }

    @Override
    public void parse(JSONObject server) {
        super.parse(server);
        // A missing url or description becomes null rather than an empty string.
        url = server.optString("url", null);
        description = server.optString("description", null);
        JSONObject serverVariables = server.optJSONObject("variables");
        if (serverVariables != null) {
            // The map is created only when still null. Calling parse again therefore adds to and
            // overwrites the entries from earlier calls instead of starting fresh.
            if (variables == null) {
                variables = new HashMap<String, ServerVariableObject>();
            }
            for (String variable: serverVariables.keySet()) {
                variables.put(variable, new ServerVariableObject(serverVariables.getJSONObject(variable)));
            }
        }
    }

    @ScriptCallable
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, ServerVariableObject> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, ServerVariableObject> variables) {
        this.variables = variables;
    }
}

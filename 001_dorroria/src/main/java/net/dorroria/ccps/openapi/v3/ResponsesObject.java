/*
 * Splits an OpenAPI responses object into a single default response and a map of the remaining
 * keys to ResponseObject. getResponse looks a response up by numeric status code and falls back to
 * the default.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResponsesObject extends AbstractOpenAPIJSONObject {
    private ResponseObject defaultResponse;
    private Map<String, ResponseObject> statusCodeResponses;

    private ComponentsObject components;

    public ResponsesObject(JSONObject responses, ComponentsObject components) {
        this.components = components;
        parse(responses);
    }

    public ResponseObject getDefaultResponse() {
        return defaultResponse;
    }

    public void setDefaultResponse(ResponseObject defaultResponse) {
        this.defaultResponse = defaultResponse;
    }

    public Map<String, ResponseObject> getStatusCodeResponses() {
        return statusCodeResponses;
    }

    public void setStatusCodeResponses(Map<String, ResponseObject> statusCodeResponses) {
        this.statusCodeResponses = statusCodeResponses;
    }

    @Override
    public void parse(JSONObject responses) {
        super.parse(responses);
        if (responses != null) {
            statusCodeResponses = new LinkedHashMap<String, ResponseObject>();
            for (String key : responses.keySet()) {
                // The match ignores case, so "Default" is also taken as the default; its
                // ResponseObject gets the key itself as its code.
                if ("default".equalsIgnoreCase(key)) {
                    defaultResponse = new ResponseObject(responses.getJSONObject(key), key, components);
                } else {
                    statusCodeResponses.put(key, new ResponseObject(responses.getJSONObject(key), key, components));
                }
            }
        }
    }

    public ResponseObject getResponse(int statusCode) {
        // Lookup is by exact string, so 404 finds the key "404". A key such as "4XX" can never
        // equal an integer's string, so such codes fall through to the default.
        String statusCodeKey = Integer.toString(statusCode);
        if (statusCodeResponses.containsKey(statusCodeKey)) {
            return statusCodeResponses.get(statusCodeKey);
        } else {
            // This is null when the JSON had no default entry.
            return defaultResponse;
        }
    }
}

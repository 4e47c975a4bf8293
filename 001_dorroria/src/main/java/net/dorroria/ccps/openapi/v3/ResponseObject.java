/*
 * Parses one entry of an OpenAPI responses map, keyed by its response code, into a description
 * plus optional maps of media types, headers and links. Each map is a LinkedHashMap filled in the
 * order the JSON object yields its keys, and it stays null when its key is absent. The shared
 * components are passed down to the media type and header objects it creates.
 * getResponseDescription joins the description with the media type names for display.
 */
package net.dorroria.ccps.openapi.v3;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dorroria.ccps.ScriptCallable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ResponseObject extends AbstractOpenAPIJSONObject {
    private String description;
    private Map<String, HeaderObject> headers;
    private Map<String, MediaTypeObject> content;
    private Map<String, LinkObject> links;
    private String responseCode;

    private ComponentsObject components;

    /**
     * components and the code are set before parse, since parse passes components to the children
     * it builds.
     */
    public ResponseObject(JSONObject response, String responseCode, ComponentsObject components) {
        this.components = components;
        this.responseCode = responseCode;
        parse(response);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, HeaderObject> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, HeaderObject> headers) {
        this.headers = headers;
    }

    @ScriptCallable
    public String getResponseInfo() {
        return this.responseCode;
    }

    @ScriptCallable
    public String getResponseDescription() {
        // For description "OK" and content keys application/json and text/plain this yields "OK -
        // Response types: application/json, text/plain". With no content map, only the description
        // is returned.
        return this.description + (content == null ? "" : " - Response types: " + StringUtils.join(content.keySet(), ", "));
    }

    public Map<String, MediaTypeObject> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaTypeObject> content) {
        this.content = content;
    }

    public Map<String, LinkObject> getLinks() {
        return links;
    }

    public void setLinks(Map<String, LinkObject> links) {
        this.links = links;
    }

    @Override
    public void parse(JSONObject response) {
        super.parse(response);
        description = response.optString("description", null);

        JSONObject contents = response.optJSONObject("content");
        if (contents != null) {
            content = new LinkedHashMap<String, MediaTypeObject>();
            for (String key : contents.keySet()) {
                content.put(key, new MediaTypeObject(contents.getJSONObject(key), key, components));
            }
        }

        JSONObject headers = response.optJSONObject("headers");
        if (headers != null) {
            // headers
            this.headers = new LinkedHashMap<String, HeaderObject>();
            for (String key : headers.keySet()) {
                this.headers.put(key, new HeaderObject(headers.getJSONObject(key), components));
            }
        }

        JSONObject links = response.optJSONObject("links");
        if (links != null) {
            this.links = new LinkedHashMap<String, LinkObject>();
            for (String key : links.keySet()) {
                // Links receive their own key as a name, unlike headers, which are stored only
                // under the map key.
                this.links.put(key, new LinkObject(links.getJSONObject(key), key));
            }
        }
    }


    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

}

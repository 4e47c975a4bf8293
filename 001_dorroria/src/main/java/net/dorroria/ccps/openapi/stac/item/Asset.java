/*
 * Reads one entry of a STAC Item's "assets" map into string fields and a role list, all at
 * construction. The asset's key is held by the enclosing map, not here. Any string whose key is
 * absent from the JSON stays null.
 */
package net.dorroria.ccps.openapi.stac.item;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A file of a STAC Item: where it is, its media type and its roles (such as "data" or "thumbnail").
 */
public class Asset implements CCPSLoadable {
    private String href;
    private String title;
    private String description;
    private String type;
    private List<String> roles;

    public Asset(JSONObject json) {
        // optString with a null default keeps an absent href apart from an empty one, so callers
        // can test for null.
        href = json.optString("href", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        type = json.optString("type", null);
        roles = JSONConverter.toStringArray(json.optJSONArray("roles"));
    }

    @ScriptCallable
    public String getHref() {
        return href;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }

    @ScriptCallable
    public String getDescription() {
        return description;
    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    @ScriptCallable
    public List<String> getRoles() {
        return roles;
    }
}

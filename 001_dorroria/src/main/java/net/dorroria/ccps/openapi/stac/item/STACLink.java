/*
 * Reads one element of a STAC object's "links" array into four strings at construction. Each
 * string is null when its key is absent.
 */
package net.dorroria.ccps.openapi.stac.item;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONObject;

/**
 * A link of a STAC object.
 */
public class STACLink implements CCPSLoadable {
    private String href;
    private String rel;
    private String type;
    private String title;

    public STACLink(JSONObject json) {
        href = json.optString("href", null);
        // In STAC, "rel" gives the relation to the linked resource, such as "self" or "parent".
        rel = json.optString("rel", null);
        type = json.optString("type", null);
        title = json.optString("title", null);
    }

    @ScriptCallable
    public String getHref() {
        return href;
    }

    @ScriptCallable
    public String getRel() {
        return rel;
    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    @ScriptCallable
    public String getTitle() {
        return title;
    }
}

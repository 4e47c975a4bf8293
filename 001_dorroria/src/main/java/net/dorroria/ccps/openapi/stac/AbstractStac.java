/*
 * Holds the members every STAC object has and reads them from JSON. Subclass constructors call
 * parse, which runs super.parse before reading their own keys. String fields stay null when their
 * key is absent, and the getters marked ScriptCallable expose the values to scripts.
 */
package net.dorroria.ccps.openapi.stac;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.openapi.stac.item.STACLink;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members common to the STAC (SpatioTemporal Asset Catalog) objects: type, version, extensions, id
 * and links.
 */
public abstract class AbstractStac implements CCPSLoadable {
    private String type;
    private String stacVersion;
    private List<String> stacExtensions;
    private String id;
    /**
     * Starts empty rather than null, so getLinks gives an empty list when "links" is absent. A
     * second parse call adds to this list instead of replacing it.
     */
    private List<STACLink> links = new ArrayList<>();

    protected void parse(JSONObject json) {
        type = json.optString("type", null);
        stacVersion = json.optString("stac_version", null);
        stacExtensions = JSONConverter.toStringArray(json.optJSONArray("stac_extensions"));
        id = json.optString("id", null);
        JSONArray linksArray = json.optJSONArray("links");
        if (linksArray != null) {
            for (int i = 0; i < linksArray.length(); i++) {
                // Each element must be a JSON object; otherwise getJSONObject throws a
                // JSONException.
                links.add(new STACLink(linksArray.getJSONObject(i)));
            }
        }
    }

    @ScriptCallable
    public String getType() {
        return type;
    }

    @ScriptCallable
    public String getStacVersion() {
        return stacVersion;
    }

    public List<String> getStacExtensions() {
        return stacExtensions;
    }

    @ScriptCallable
    public String getId() {
        return id;
    }

    @ScriptCallable
    public List<STACLink> getLinks() {
        return links;
    }
}

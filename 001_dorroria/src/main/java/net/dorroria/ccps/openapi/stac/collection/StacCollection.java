/*
 * Reads a STAC Collection from JSON when it is constructed. parse fills the shared STAC members
 * through the superclass, then reads the descriptive strings, the keyword list and the extent.
 * Absent strings stay null.
 */
package net.dorroria.ccps.openapi.stac.collection;

import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.JSONConverter;
import net.dorroria.ccps.openapi.stac.AbstractStac;

import org.json.JSONObject;

/**
 * A STAC Collection: descriptive fields and the spatial and temporal extent of its items.
 */
public class StacCollection extends AbstractStac {
    private String title;
    private String description;
    private String license;
    private List<String> keywords;
    private Extent extent;

    public StacCollection(JSONObject json) {
        parse(json);
    }

    @Override
    protected void parse(JSONObject json) {
        // Runs first so the common members, including links, are read from the same JSON object
        // before the collection's own keys.
        super.parse(json);
        title = json.optString("title", null);
        description = json.optString("description", null);
        license = json.optString("license", null);
        keywords = JSONConverter.toStringArray(json.optJSONArray("keywords"));
        JSONObject extent = json.optJSONObject("extent");
        // A missing or non-object "extent" makes getExtent return null, so callers must check for
        // null before reading bounding boxes or intervals.
        this.extent = extent != null ? new Extent(extent) : null;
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
    public String getLicense() {
        return license;
    }

    @ScriptCallable
    public List<String> getKeywords() {
        return keywords;
    }

    @ScriptCallable
    public Extent getExtent() {
        return extent;
    }
}

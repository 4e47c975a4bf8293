/*
 * Reads a map style's id, title and links from JSON, turning each link object into a Link in array
 * order.
 */
package net.dorroria.ccps.openapi.ogc.maps;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One style a collection's map can be drawn in, with the links to the map in each format.
 */
public class MapStyle {

    private String id;
    private String title;
    private List<Link> links;

    public MapStyle(JSONObject style) {
        id = style.optString("id", null);
        title = style.optString("title", null);
        JSONArray linksArray = style.optJSONArray("links");
        // links stays null, not empty, when there is no links array, so callers must check for
        // null.
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                // getJSONObject throws if an element is not an object, so one malformed link fails
                // the whole style.
                links.add(new Link(linksArray.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Link> getLinks() {
        return links;
    }
}

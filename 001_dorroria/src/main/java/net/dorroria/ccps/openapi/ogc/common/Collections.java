package net.dorroria.ccps.openapi.ogc.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The body of GET /collections: its links and one entry per collection. Entries are read as tile
 * collections, the fullest collection type, so callers may cast them to it.
 */
public class Collections {

    private List<Link> links;
    private List<CollectionInfo> collections = new ArrayList<>();

    public Collections(String collectionsJSON) {
        parse(new JSONObject(collectionsJSON));
    }

    private void parse(JSONObject collectionsJSON) {
        JSONArray linksArray = collectionsJSON.optJSONArray("links");
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.getJSONObject(i)));
            }
        }
        JSONArray collectionsArray = collectionsJSON.optJSONArray("collections");
        if (collectionsArray != null) {
            for (int i = 0; i < collectionsArray.length(); i++) {
                collections.add(new net.dorroria.ccps.openapi.ogc.tiles.CollectionInfo(collectionsArray.getJSONObject(i)));
            }
        }
    }

    public List<Link> getLinks() {
        return links;
    }

    public List<CollectionInfo> getCollections() {
        return collections;
    }
}

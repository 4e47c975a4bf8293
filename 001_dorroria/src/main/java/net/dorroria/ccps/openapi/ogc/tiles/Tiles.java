/*
 * Parses a tiles document into its tile matrix set links, general links and info URL templates.
 * The tile matrix set links come either from an explicit array or from a single inline definition.
 * Info templates come from an "infoTemplates" array, or otherwise from links whose rel is "info".
 * CollectionInfo merges further documents into an instance through the public setters.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tiles {
    private List<TileMatrixSetLink> tileMatrixSetLinks = new ArrayList<>();
    private List<String> infoTemplates;
    private String id;
    private List<Link> links;

    public Tiles(JSONObject tiles) {
        parse(tiles);
    }

    private void parse(JSONObject tiles) {
        id = tiles.optString("id");
        // An explicit link array takes precedence, and the inline form yields exactly one
        // TileMatrixSetLink, so a document having both keys ignores the inline fields.
        if (tiles.has("tileMatrixSetLinks")) {
            JSONArray links = tiles.getJSONArray("tileMatrixSetLinks");
            for (int i = 0; i < links.length(); i++) {
                tileMatrixSetLinks.add(new TileMatrixSetLink(links.getJSONObject(i)));
            }
        } else if (tiles.has("tileMatrixSetLimits")) {
            // Single tile matrix set described inline
            String uri = tiles.optString("tileMatrixSetURI");
            String definition = tiles.optString("tileMatrixSetDefinition");
            tileMatrixSetLinks.add(new TileMatrixSetLink(uri, definition, tiles.getJSONArray("tileMatrixSetLimits")));
        }
        // links stays null when the document has no "links" array, which is why callers check
        // getLinks for null.
        setLinks(tiles.optJSONArray("links"));
        // The list is always created, so after parsing it is non-null, though possibly empty.
        infoTemplates = new ArrayList<>();
        if (tiles.has("infoTemplates")) {
            JSONArray infos = tiles.getJSONArray("infoTemplates");
            for (int i = 0; i < infos.length(); i++) {
                infoTemplates.add(infos.getString(i));
            }
        } else if (getLinks() != null) {
            for (Link link: getLinks()) {
                if ("info".equalsIgnoreCase(link.getRel())) {
                    infoTemplates.add(link.getHref());
                }
            }
        }
    }

    /**
     * This private overload converts the raw JSON array, while the public setter replaces the list
     * outright.
     */
    private void setLinks(JSONArray linksArray) {
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.optJSONObject(i)));
            }
        }
    }

    public void setLinks(List<Link> links) { this.links = links; }

    public List<Link> getLinks() { return links; }

    public List<TileMatrixSetLink> getTileMatrixSetLinks() {
        return tileMatrixSetLinks;
    }

    public void setTileMatrixSetLinks(List<TileMatrixSetLink> tileMatrixSetLinks) {
        this.tileMatrixSetLinks = tileMatrixSetLinks;
    }

    public List<String> getInfoTemplates() {
        return infoTemplates;
    }

    public void setInfoTemplates(List<String> infoTemplates) {
        this.infoTemplates = infoTemplates;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}

/*
 * Describes a collection with its tile information added on top of the inherited
 * feature-collection parsing. The tile data comes from an embedded "tiles" object when there is
 * one. Otherwise it is fetched over HTTP from the collection's links, and every tile document
 * retrieved is merged into one Tiles instance. The selected format defaults to "image/png" until a
 * caller changes it.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import net.dorroria.ccps.http.HttpClient;
import net.dorroria.ccps.http.HttpContent;
import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONObject;

public class CollectionInfo extends net.dorroria.ccps.openapi.ogc.feature.CollectionInfo {

    private Tiles tiles;
    private String selectedFormat = "image/png"; // default

    public CollectionInfo(String collectionJSON) {
        super(collectionJSON);
    }

    public CollectionInfo(JSONObject collectionInfo) {
        super(collectionInfo);
    }

    @Override
    protected void parse(JSONObject collectionInfo) {
        super.parse(collectionInfo);
        // Both checks are needed because a "tiles" key holding JSON null would make getJSONObject
        // throw instead of falling through to the link lookup.
        if (collectionInfo.has("tiles") && !collectionInfo.isNull("tiles")) {
            tiles = new Tiles(collectionInfo.getJSONObject("tiles"));
        } else if (getLinks() != null) {
            // No embedded "tiles" object, so fetch the tile information
            // from the collection's links
            for (Link link: getLinks()) {
                // Hrefs containing "{" look like URL templates with unfilled placeholders, so only
                // concrete URLs are fetched directly.
                if ("tiles".equalsIgnoreCase(link.getRel()) && link.getType().contains("json") && !link.getHref().contains("{")) {
                    // Any network or parse failure is swallowed, so the collection still builds,
                    // just without tile data from this link.
                    try {
                        HttpContent response = HttpClient.doGet(link.getHref());
                        if (response != null && response.getContent() != null) {
                            JSONObject tilesJSON = new JSONObject(response.getContent().toString());
                            addTileInformation(tilesJSON);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else if ("http://www.opengis.net/def/rel/ogc/1.0/tilesets-map".equalsIgnoreCase(link.getRel()) && link.getType().contains("json")) {
                    // Tileset list: fetch each tileset in turn
                    try {
                        // The try wraps the whole tileset loop, so an exception on one tileset
                        // skips the rest of that list while keeping those already merged.
                        HttpContent response = HttpClient.doGet(link.getHref());
                        if (response != null && response.getContent() != null) {
                            JSONObject tilesJSON = new JSONObject(response.getContent().toString());
                            if (tilesJSON != null) {
                                TilesetMap tilesets = new TilesetMap(tilesJSON);
                                for (Tileset tileset: tilesets.getTilesets()) {
                                    Link tilesetLink = tileset.getTilesetLink();
                                    response = HttpClient.doGet(tilesetLink.getHref());
                                    tilesJSON = new JSONObject(response.getContent().toString());
                                    addTileInformation(tilesJSON);
                                }

                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * The first document becomes the base Tiles and keeps its id, and each later document only
     * appends its lists to it. For example, documents with 1 and then 2 tile matrix set links
     * leave 3 in the base.
     */
    private void addTileInformation(JSONObject tilesJSON) {
        if (tilesJSON != null) {
            if (tiles == null) {
                tiles = new Tiles(tilesJSON);
            } else {
                // Merge in this information to the first
                Tiles moreTiles = new Tiles(tilesJSON);
                // A Tiles built by its constructor always has a non-null template list, so this
                // branch is reached only after setInfoTemplates(null).
                if (tiles.getInfoTemplates() == null) {
                    tiles.setInfoTemplates(moreTiles.getInfoTemplates());
                } else {
                    tiles.getInfoTemplates().addAll(moreTiles.getInfoTemplates());
                }
                if (tiles.getLinks() == null) {
                    tiles.setLinks(moreTiles.getLinks());
                } else if (moreTiles.getLinks() != null) {
                    tiles.getLinks().addAll(moreTiles.getLinks());
                }
                if (tiles.getTileMatrixSetLinks() == null) {
                    tiles.setTileMatrixSetLinks(moreTiles.getTileMatrixSetLinks());
                } else {
                    tiles.getTileMatrixSetLinks().addAll(moreTiles.getTileMatrixSetLinks());
                }
            }
        }
    }

    public Tiles getTiles() {
        return tiles;
    }

    public void setTiles(Tiles tiles) {
        this.tiles = tiles;
    }

    public String getSelectedFormat() {
        return selectedFormat;
    }

    public void setSelectedFormat(String selectedFormat) {
        this.selectedFormat = selectedFormat;
    }
}

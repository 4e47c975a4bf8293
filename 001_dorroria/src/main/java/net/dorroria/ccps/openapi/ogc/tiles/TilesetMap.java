/*
 * Builds one Tileset from each element of the tilesets array, keeping array order.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of tilesets a collection offers ("tilesets" array of the tilesets-map resource).
 */
public class TilesetMap {

    /**
     * The list starts empty, so a missing tilesets array gives an empty list rather than null.
     */
    private List<Tileset> tilesets = new ArrayList<>();

    public TilesetMap(JSONObject tilesetMap) {
        JSONArray tilesetsArray = tilesetMap.optJSONArray("tilesets");
        if (tilesetsArray != null) {
            for (int i = 0; i < tilesetsArray.length(); i++) {
                // getJSONObject throws on a non-object element, which fails the whole map.
                tilesets.add(new Tileset(tilesetsArray.getJSONObject(i)));
            }
        }
    }

    public List<Tileset> getTilesets() {
        return tilesets;
    }
}

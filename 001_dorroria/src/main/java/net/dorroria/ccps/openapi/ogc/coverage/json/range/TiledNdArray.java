/*
 * Parses a range that is split into tilesets. After the shared range fields, it builds one Tileset
 * for each entry of the "tilesets" array.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.range;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TiledNdArray extends AbstractRange {
    private List<Tileset> tilesets;

    public TiledNdArray(JSONObject jsonObject) {
        parse(jsonObject);
    }

    /**
     * The "tilesets" key must hold an array, because getTilesets reads its length directly.
     */
    protected void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
        JSONArray tilesetJSONArray = jsonObject.optJSONArray("tilesets");
        tilesets = getTilesets(tilesetJSONArray);
    }

    /**
     * Builds a new list in array order, one Tileset for each index. An empty array gives an empty
     * list.
     */
    private List<Tileset> getTilesets(JSONArray tilesetJSONArray) {
        List<Tileset> tilesets = new ArrayList<>();
        for(int i = 0; i < tilesetJSONArray.length(); i++) {
            tilesets.add(new Tileset(tilesetJSONArray.optJSONObject(i)));
        }
        return tilesets;
    }

    public List<Tileset> getTilesets() {
        return tilesets;
    }

    public void setTilesets(List<Tileset> tilesets) {
        this.tilesets = tilesets;
    }
}

/*
 * Holds one reference to a tile matrix set together with the limits that restrict it. It is built
 * either from a link object in a "tileMatrixSetLinks" array or from the inline fields of a tiles
 * document. Absent string fields become empty strings rather than null.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TileMatrixSetLink {
    private String tileMatrixSet;
    private String tileMatrixSetURI;
    private List<TileMatrixSetLimit> tileMatrixSetLimits = new ArrayList<>();

    public TileMatrixSetLink(JSONObject link) {
        parse(link);
    }

    public TileMatrixSetLink(String uri, String definition, JSONArray limits) {
        this.tileMatrixSetURI = uri;
        this.tileMatrixSet = definition;
        // The limits array must not be null, and each entry must be a JSON object, or
        // getJSONObject throws.
        for (int i = 0; i < limits.length(); i++) {
            tileMatrixSetLimits.add(new TileMatrixSetLimit(limits.getJSONObject(i)));
        }
    }

    private void parse(JSONObject link) {
        // optString yields an empty string when the key is missing, so the getters return ""
        // rather than null.
        tileMatrixSet = link.optString("tileMatrixSet");
        tileMatrixSetURI = link.optString("tileMatrixSetURI");
        if (link.has("tileMatrixSetLimits")) {
            // When the key is absent, the empty list from the field initializer is kept, so
            // getTileMatrixSetLimits is never null after parsing.
            tileMatrixSetLimits = new ArrayList<>();
            JSONArray limits = link.getJSONArray("tileMatrixSetLimits");
            for (int i = 0; i < limits.length(); i++) {
                tileMatrixSetLimits.add(new TileMatrixSetLimit(limits.getJSONObject(i)));
            }
        }
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public void setTileMatrixSet(String tileMatrixSet) {
        this.tileMatrixSet = tileMatrixSet;
    }

    public String getTileMatrixSetURI() {
        return tileMatrixSetURI;
    }

    public void setTileMatrixSetURI(String tileMatrixSetURI) {
        this.tileMatrixSetURI = tileMatrixSetURI;
    }

    public List<TileMatrixSetLimit> getTileMatrixSetLimits() {
        return tileMatrixSetLimits;
    }

    public void setTileMatrixSetLimits(List<TileMatrixSetLimit> tileMatrixSetLimits) {
        this.tileMatrixSetLimits = tileMatrixSetLimits;
    }
}

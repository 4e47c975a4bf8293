/*
 * Reads the tile row and column limits of one tile matrix from JSON into fields that the getters
 * return.
 */
package net.dorroria.ccps.openapi.ogc.tiles;

import org.json.JSONObject;

/**
 * The range of tile rows and columns available in one tile matrix.
 */
public class TileMatrixSetLimit {

    private String tileMatrix;
    private int minTileRow;
    private int maxTileRow;
    private int minTileCol;
    private int maxTileCol;

    public TileMatrixSetLimit(JSONObject limit) {
        tileMatrix = limit.optString("tileMatrix", null);
        // optInt yields 0 when a member is missing or not numeric, so a missing limit looks like
        // index 0. tileMatrix instead becomes null when absent.
        minTileRow = limit.optInt("minTileRow");
        maxTileRow = limit.optInt("maxTileRow");
        minTileCol = limit.optInt("minTileCol");
        maxTileCol = limit.optInt("maxTileCol");
    }

    public String getTileMatrix() {
        return tileMatrix;
    }

    public int getMinTileRow() {
        return minTileRow;
    }

    public int getMaxTileRow() {
        return maxTileRow;
    }

    public int getMinTileCol() {
        return minTileCol;
    }

    public int getMaxTileCol() {
        return maxTileCol;
    }
}

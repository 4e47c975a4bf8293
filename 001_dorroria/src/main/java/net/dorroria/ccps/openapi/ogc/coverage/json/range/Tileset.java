/*
 * Describes one tileset of a tiled range: the shape of each tile and a URL template for fetching a
 * tile. Both are read once from JSON at construction.
 */
package net.dorroria.ccps.openapi.ogc.coverage.json.range;

import java.util.List;

import net.dorroria.ccps.json.JSONConverter;

import org.json.JSONObject;

public class Tileset {
    private List<Integer> tileShape;
    private String urlTemplate;


    public Tileset(JSONObject jsonObject) {
        parse(jsonObject);
    }

    /**
     * optString falls back to its default when "urlTemplate" is absent. tileShape gets whatever
     * optJSONArray returns, which is null if the key is missing.
     */
    private void parse(JSONObject jsonObject) {
        tileShape = JSONConverter.toIntegerArray(jsonObject.optJSONArray("tileShape"));
        urlTemplate = jsonObject.optString("urlTemplate");
    }

    public List<Integer> getTileShape() {
        return tileShape;
    }

    public void setTileShape(List<Integer> tileShape) {
        this.tileShape = tileShape;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public void setUrlTemplate(String urlTemplate) {
        this.urlTemplate = urlTemplate;
    }
}

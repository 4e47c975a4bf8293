/*
 * Holds one CRS entry from a JSON object: the "crs" string and, when a "bbox" key exists, its
 * boxes wrapped in a MapExtent.
 */
package net.dorroria.ccps.openapi.ogc.maps;

import org.json.JSONObject;

public class CrsExtents {
    
    private String crs;
    private MapExtent mapExtents;

    public CrsExtents(JSONObject json) {
        parse(json);
    }
    
    private void parse(JSONObject json) {
        // optString gives a default instead of null when "crs" is missing.
        setCrs(json.optString("crs"));
        if (json.has("bbox")) {
            // If "bbox" holds a non-array, optJSONArray yields null and MapExtent leaves its
            // extents null.
            setMapExtents(new MapExtent(json.optJSONArray("bbox")));
        }
    }

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }

    public MapExtent getMapExtents() {
        return mapExtents;
    }

    public void setMapExtents(MapExtent mapExtents) {
        this.mapExtents = mapExtents;
    }
    
    
}

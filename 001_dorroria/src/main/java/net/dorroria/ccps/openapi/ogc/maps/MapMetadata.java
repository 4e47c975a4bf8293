/*
 * Reads a map-metadata JSON document into typed fields: default style, recommended format, WGS84
 * extents, per-CRS extents, scale-denominator and size limits, and links. The String constructor
 * parses once. The extent, number and link fields are set only when their key is present, so
 * otherwise they stay null. The private overloads setCrsExtents and setLinks turn JSON arrays into
 * CrsExtents and Link lists, while the public setters replace whole values.
 */
package net.dorroria.ccps.openapi.ogc.maps;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.openapi.ogc.common.Link;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapMetadata {

    /**
     * parse reads no styles key, so this field changes only through setStyles.
     */
    private List<MapStyle> styles;
    private String defaultStyle;
    private MapExtent wgs84Extents;
    private List<CrsExtents> crsSpatialExtents;
    /**
     * The boxed Doubles let an absent key stay null, distinct from an explicit 0.0.
     */
    private Double minScaleDenominator;
    private Double maxScaleDenominator;
    private String recommendedFormat;
    private Double maxWidth;
    private Double maxHeight;
    private List<Link> links;

    public MapMetadata(String json) {
        parse(new JSONObject(json));
    }

    private void parse(JSONObject json) {
        // optString never yields null here, even when "defaultStyle" is missing.
        setDefaultStyle(json.optString("defaultStyle"));
        if (json.has("wgs84Extents")) {
            // getJSONArray throws JSONException if "wgs84Extents" is present but not an array. An
            // empty array gives a MapExtent whose extents are null.
            setWgs84Extents(new MapExtent(json.getJSONArray("wgs84Extents")));
        }
        if (json.has("crsSpatialExtents")) {
            setCrsExtents(json.getJSONArray("crsSpatialExtents"));
        }
        if (json.has("minScaleDenominator")) {
            // has only checks that the key exists. A non-numeric value makes getDouble throw, and
            // the fields after this point are left unset.
            setMinScaleDenominator(json.getDouble("minScaleDenominator"));
        }
        if (json.has("maxScaleDenominator")) {
            setMaxScaleDenominator(json.getDouble("maxScaleDenominator"));
        }
        if (json.has("maxWidth")) {
            setMaxWidth(json.getDouble("maxWidth"));
        }
        if (json.has("maxHeight")) {
            setMaxHeight(json.getDouble("maxHeight"));
        }
        setRecommendedFormat(json.optString("recommendedFormat"));
        // optJSONArray returns null for a missing or non-array "links", which leaves links null.
        setLinks(json.optJSONArray("links"));
    }

    private void setCrsExtents(JSONArray extentsArray) {
        if (extentsArray != null) {
            crsSpatialExtents = new ArrayList<>();
            for (int i = 0; i < extentsArray.length(); i++) {
                // A non-object element yields null from optJSONObject, and CrsExtents.parse calls
                // optString on it, throwing NullPointerException.
                crsSpatialExtents.add(new CrsExtents(extentsArray.optJSONObject(i)));
            }
        }
    }

    private void setLinks(JSONArray linksArray) {
        if (linksArray != null) {
            links = new ArrayList<>();
            for (int i = 0; i < linksArray.length(); i++) {
                links.add(new Link(linksArray.optJSONObject(i)));
            }
        }
    }

    public List<MapStyle> getStyles() {
        return styles;
    }

    public void setStyles(List<MapStyle> styles) {
        this.styles = styles;
    }

    public String getDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(String defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public MapExtent getWgs84Extents() {
        return wgs84Extents;
    }

    public void setWgs84Extents(MapExtent wgs84Extents) {
        this.wgs84Extents = wgs84Extents;
    }

    public Double getMinScaleDenominator() {
        return minScaleDenominator;
    }

    public void setMinScaleDenominator(Double minScaleDenominator) {
        this.minScaleDenominator = minScaleDenominator;
    }

    public Double getMaxScaleDenominator() {
        return maxScaleDenominator;
    }

    public void setMaxScaleDenominator(Double maxScaleDenominator) {
        this.maxScaleDenominator = maxScaleDenominator;
    }

    public String getRecommendedFormat() {
        return recommendedFormat;
    }

    public void setRecommendedFormat(String recommendedFormat) {
        this.recommendedFormat = recommendedFormat;
    }

    public Double getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(Double maxWidth) {
        this.maxWidth = maxWidth;
    }

    public Double getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(Double maxHeight) {
        this.maxHeight = maxHeight;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public List<CrsExtents> getCrsSpatialExtents() {
        return crsSpatialExtents;
    }

    public void setCrsSpatialExtents(List<CrsExtents> crsSpatialExtents) {
        this.crsSpatialExtents = crsSpatialExtents;
    }

}

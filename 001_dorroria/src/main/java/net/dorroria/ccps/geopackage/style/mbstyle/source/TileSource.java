package net.dorroria.ccps.geopackage.style.mbstyle.source;

import java.util.List;

import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.json.JsonHelper;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;

import org.json.JSONObject;

/**
 * a data source containing tiled data
 */
public abstract class TileSource implements MapBoxSource {

    /**
     * Required unless tiles is provided. A string containing a TileJSON resource URL
     */
    private String url;

    /**
     * Required unless url is provided. An array of one or more tile source URLs,
     * as in the TileJSON spec. Required if url is not provided.
     */
    private List<String> tiles;

    /**
     * An array containing the longitude and latitude of the southwest and northeast corners of the source's bounding box in the following order:
     * [sw.lng, sw.lat, ne.lng, ne.lat].
     * Default: [-180, -85.051129, 180, 85.051129]
     */
    private Envelope bounds = new Envelope(SRS.EPSG4326, -180.0, -85.051129, 180.0, 85.051129);

    /**
     * Influences the y direction of the tile coordinates.
     * The global-mercator (aka Spherical Mercator) profile is assumed.
     * Default: xyz
     */
    private Scheme scheme = Scheme.xyz;

    /**
     * Minimum zoom level for which tiles are available, as in the TileJSON spec. Default: 0
     */
    private Double minZoom = 0.0;

    /**
     * Maximum zoom level for which tiles are available, as in the TileJSON spec. Data from tiles at the maxzoom are used when displaying the map at higher zoom levels. Default: 22
     */
    private Double maxZoom = 22.0;

    /**
     * Contains an attribution to be displayed when the map is shown to a user.
     * For example, this string could contain a copyright notice for the data source.
     */
    private String attribution;

    /**
     * The argument is ignored. Each subclass constructor must call parse itself, or every field
     * keeps its initializer value.
     */
    public TileSource(JSONObject source) {
    }

    @Override
    public void parse(JSONObject source) {
        setUrl(source.optString("url", null));
        // optJSONArray gives null when "tiles" is absent or not an array, and that null is passed
        // on.
        setTiles(JsonHelper.getStringArray(source.optJSONArray("tiles")));
        // Without "bounds" the current envelope stays, which is the whole-world default on first
        // parse. A non-array "bounds" passes null to getBounds.
        if (source.has("bounds")) {
            setBounds(MapBoxStyleParser.getBounds(source.optJSONArray("bounds")));
        }
        // Keys are lowercase "minzoom" and "maxzoom". Nothing checks that minZoom is at most
        // maxZoom.
        setMinZoom(source.optDouble("minzoom", 0.0));
        setMaxZoom(source.optDouble("maxzoom", 22.0));
        // An unknown or differently cased scheme is swallowed and keeps the current value, which
        // is xyz on first parse.
        try {
            setScheme(Scheme.valueOf(source.optString("scheme", "xyz")));
        } catch (Exception ex) {
            // use default
        }
        setAttribution(source.optString("attribution", null));

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getTiles() {
        return tiles;
    }

    public void setTiles(List<String> tiles) {
        this.tiles = tiles;
    }

    public Envelope getBounds() {
        return bounds;
    }

    public void setBounds(Envelope bounds) {
        this.bounds = bounds;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public void setScheme(Scheme scheme) {
        this.scheme = scheme;
    }

    public Double getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(Double minZoom) {
        this.minZoom = minZoom;
    }

    public Double getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(Double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

}

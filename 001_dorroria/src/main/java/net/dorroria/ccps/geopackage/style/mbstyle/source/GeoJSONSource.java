package net.dorroria.ccps.geopackage.style.mbstyle.source;

import org.json.JSONObject;

/**
 * a data source containing GeoJSON
 */
public class GeoJSONSource implements MapBoxSource {

    /**
     * A URL to a GeoJSON file, used when the data is not an inline GeoJSON object.
     */
    private String jsonURL;

    /**
     * Required unless url is provided. GeoJSON object.
     */
    private JSONObject geoJSON;

    /**
     * Maximum zoom level at which to create vector tiles (higher means greater detail at high zoom levels). Default: 18.
     */
    private Double maxZoom = 18.0;

    /**
     * Contains an attribution to be displayed when the map is shown to a user.
     */
    private String attribution;

    /**
     * Size of the tile buffer on each side. A value of 0 produces no buffer. A value of 512 produces a buffer as wide as the tile itself.
     * Larger values produce fewer rendering artifacts near tile edges and slower performance
     */
    private Double buffer = 128.0;

    /**
     * Simplification tolerance (higher means simpler) Default: 0.375
     */
    private Double tolerance = 0.375;

    /**
     * If the data is a collection of point features, setting this to true clusters the points by radius into groups.Default: false
     */
    private boolean cluster = false;

    /**
     * Radius of each cluster if clustering is enabled. A value of 512 indicates a radius equal to the width of a tile. Default: 50
     */
    private Double clusterRadius = 50.0;

    /**
     * Max zoom on which to cluster points if clustering is enabled.
     * Default: 18
     */
    private Double clusterMaxZoom;

    /**
     * If lineMetrics is true and the type of geometry is line string, lineProgress expressions are evaluated on the new source per each line string
     * and reset on every line string.
     * If set to false, all expressions involving lineProgress are evaluated as if the lineString is the first one of the geometry.
     * Default: false
     */
    private boolean lineMetrics = false;

    /**
     * Generate IDs for features in a GeoJSON Source.
     * Set to true to auto-assign each child id = {index + 1}.
     * Default: false
     */
    private boolean generateId = false;

    /**
     * Parsing happens here, so a JSON object without optional keys still yields the defaults
     * below.
     */
    public GeoJSONSource(JSONObject source) {
        parse(source);
    }

    @Override
    public void parse(JSONObject source) {

        // Only one of geoJSON or jsonURL is set per call. Without "data" both keep their current
        // values, which are null after construction.
        if (source.has("data")) {
            Object dataObj = source.get("data");
            if (dataObj instanceof JSONObject) {
                geoJSON = (JSONObject) dataObj;
            } else {
                jsonURL = dataObj.toString();
            }
        }

        // The key is lowercase "maxzoom", unlike the camelCase keys after it. Each optional key
        // falls back to its default when absent or not convertible, so a repeat parse resets
        // unlisted keys.
        setMaxZoom(source.optDouble("maxzoom", 18.0));
        // An absent or JSON null attribution stores null. Other values are kept as their string
        // form.
        setAttribution(source.optString("attribution", null));
        setBuffer(source.optDouble("buffer", 128.0));
        setTolerance(source.optDouble("tolerance", 0.375));
        setCluster(source.optBoolean("cluster", false));
        setClusterRadius(source.optDouble("clusterRadius", 50.0));
        // The field has no initializer, so it is null until this line. After construction it is
        // 18.0 unless a value is given.
        setClusterMaxZoom(source.optDouble("clusterMaxZoom", 18.0));
        setLineMetrics(source.optBoolean("lineMetrics", false));
        setGenerateId(source.optBoolean("generateId", false));
    }

    public String getJsonURL() {
        return jsonURL;
    }

    public void setJsonURL(String jsonURL) {
        this.jsonURL = jsonURL;
    }

    public JSONObject getGeoJSON() {
        return geoJSON;
    }

    public void setGeoJSON(JSONObject geoJSON) {
        this.geoJSON = geoJSON;
    }

    public Double getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(Double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public Double getBuffer() {
        return buffer;
    }

    public void setBuffer(Double buffer) {
        this.buffer = buffer;
    }

    public Double getTolerance() {
        return tolerance;
    }

    public void setTolerance(Double tolerance) {
        this.tolerance = tolerance;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public Double getClusterRadius() {
        return clusterRadius;
    }

    public void setClusterRadius(Double clusterRadius) {
        this.clusterRadius = clusterRadius;
    }

    public Double getClusterMaxZoom() {
        return clusterMaxZoom;
    }

    public void setClusterMaxZoom(Double clusterMaxZoom) {
        this.clusterMaxZoom = clusterMaxZoom;
    }

    public boolean isLineMetrics() {
        return lineMetrics;
    }

    public void setLineMetrics(boolean lineMetrics) {
        this.lineMetrics = lineMetrics;
    }

    public boolean isGenerateId() {
        return generateId;
    }

    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

}

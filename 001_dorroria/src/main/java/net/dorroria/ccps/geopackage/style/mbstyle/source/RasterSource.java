package net.dorroria.ccps.geopackage.style.mbstyle.source;

import org.json.JSONObject;

/**
 * Raster source definition. Raster sources used for a Raster Layer.
 */
public class RasterSource extends TileSource {

    /**
     * The minimum visual size to display tiles for this layer.
     * In pixels. Only supported for raster tile sources. Default: 512.
     */
    private Double tileSize = 512.0;

    public RasterSource(JSONObject source) {
        super(source);
        // TileSource's constructor ignores its argument, so this call fills every field. It
        // dispatches to subclass overrides before their field initializers run.
        parse(source);
    }

    @Override
    public void parse(JSONObject source) {
        super.parse(source);

        setTileSize(source.optDouble("tileSize", 512.0));
    }

    public Double getTileSize() {
        return tileSize;
    }

    public void setTileSize(Double tileSize) {
        this.tileSize = tileSize;
    }

}

package net.dorroria.ccps.geopackage.style.mbstyle.source;

import org.json.JSONObject;

/**
 * DEM source containing hillshade rasters
 */
public class RasterDEMSource extends RasterSource {

    /**
     * Encoding used by this source. Mapbox Terrain RGB and Mapzen Terrarium tiles are supported.
     */
    private RasterDEMEncoding encoding = RasterDEMEncoding.mapbox;

    public RasterDEMSource(JSONObject source) {
        super(source);
        // RasterSource's constructor already ran this override, but this class's initializer then
        // reset encoding to mapbox. This second parse restores the parsed value.
        parse(source);
    }

    @Override
    public void parse(JSONObject source) {
        super.parse(source);

        // An unknown or differently cased name keeps the current encoding.
        try {
            setEncoding(RasterDEMEncoding.valueOf(source.optString("encoding", "mapbox")));
        } catch (Exception ex) {
            // ignore use default
        }
    }

    public RasterDEMEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(RasterDEMEncoding encoding) {
        this.encoding = encoding;
    }

}

/*
 * Tile source with no settings of its own; parsing reads only TileSource's shared tile fields.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.source;

import org.json.JSONObject;

/**
 * a vector tile source
 */
public class VectorSource extends TileSource {

    public VectorSource(JSONObject source) {
        super(source);
        parse(source);
    }

    @Override
    public void parse(JSONObject source) {
        super.parse(source);
    }

}

/*
 * Defines the contract for a decoded vector tile: it has a settable numeric id, it reports its
 * layer names, and it turns its content into styled, reprojected features grouped by layer name.
 * VectorTileUtil.decodeBytes returns instances of this type.
 */
package net.dorroria.ccps.geopackage.vectortiles;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public interface VectorTile {

    /**
     * In MapBoxVectorTile, layerOrder picks and orders the layers, and layerStyles overrides
     * globalStyle for each layer.
     */
    LinkedHashMap<String, List<GeoPackageVectorTileFeature>> getFeatures(
            Envelope tileBounds
            , Style globalStyle
            , SRS fromSrs
            , SRS toSrs
            , Map<String, Style> layerStyles
            , boolean storeAttributes
            , List<String> layerOrder);

    /**
     * @return the id
     */
    int getId();

    /**
     * @return the layerNames
     */
    LinkedHashSet<String> getLayerNames();

    /**
     * @param id the id to set
     */
    void setId(int id);

}

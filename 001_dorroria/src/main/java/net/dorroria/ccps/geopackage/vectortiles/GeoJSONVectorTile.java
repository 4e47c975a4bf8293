/*
 * Vector tile backed by a single GeoJSON string that is parsed again on every getFeatures call.
 * Each parsed feature's geometry is converted to the target SRS and its feature class is added to
 * layerNames. The features are then grouped case-insensitively under the names in layerOrder.
 * layerNames starts with the constructor's layer name and only grows. The id is -1 until setId is
 * called.
 */
package net.dorroria.ccps.geopackage.vectortiles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageVectorTileFeature;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;
import net.dorroria.ccps.obj.panel.map.geometry.Envelope;
import net.dorroria.ccps.obj.panel.map.geometry.SRS;
import net.dorroria.ccps.obj.panel.map.geometry.utils.convert.Converter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class GeoJSONVectorTile implements VectorTile{
    protected static final Logger LOG = LoggerFactory.getLogger();

    private String json;
    private String layerName;
    private int id;
    /**
     * Keeps insertion order and grows with each getFeatures call, since every feature class found
     * is added and none is removed.
     */
    private LinkedHashSet<String> layerNames;

    public GeoJSONVectorTile(String json, String layerName) {
    	this.id = -1;
    	this.layerNames = new LinkedHashSet<String>();
        this.json = json;
        this.layerName = layerName;
        layerNames.add(layerName);
    }

    @Override
    public LinkedHashMap<String, List<GeoPackageVectorTileFeature>> getFeatures(Envelope tileBounds, Style globalStyle, SRS fromSrs, SRS toSrs, Map<String, Style> layerStyles, boolean storeAttributes, List<String> layerOrder) {
        LinkedHashMap<String, List<GeoPackageVectorTileFeature>> featureMap = new LinkedHashMap<String, List<GeoPackageVectorTileFeature>>();
        List<GeoPackageVectorTileFeature> features = new ArrayList<GeoPackageVectorTileFeature>();
        if(json != null && !json.isEmpty()) {
            GeoJSONObject geoJSON = null;
            try {
                geoJSON = new GeoJSONObject(this.json);
            } catch(Exception e){
                LOG.debug(GeoJSONVectorTile.class, e.getMessage(), e);
                return null;
            }

            // A style registered for this tile's layer name replaces the global style for all of
            // its features.
            Style featureStyle = globalStyle;
            if(layerStyles != null && layerStyles.containsKey(layerName)){
                featureStyle = layerStyles.get(layerName);
            }
            // Only a FeatureCollection yields features; any other GeoJSON object leaves the lists
            // empty.
            if(geoJSON.hasFeatureCollection()) {
                // Passing a null SRS makes each geometry use its own "crs" member or EPSG4326; the
                // result is converted to toSrs below.
                List<GeoPackageVectorTileFeature> list = geoJSON.getFeatures(storeAttributes,layerName, featureStyle,null);
                // list is null when the operation was cancelled
                if(list != null) {
                    for(GeoPackageVectorTileFeature feature : list){
                        if(feature != null) {
                            if(feature.getBufferedGeometry() != null) {
                                feature.getBufferedGeometry().setGeometry(
                                        Converter.convert(
                                                feature.getBufferedGeometry().getGeometry(),
                                                toSrs
                                        )
                                );
                            }
                            // The feature class is this tile's layer name unless the feature
                            // overrides it with "fsetName", so new names can appear here.
                            if(feature.getFeatureClass() != null) {
                                layerNames.add(feature.getFeatureClass());
                            }
                            features.add(feature);
                        }
                    }
                }
            }
        }

        // layerOrder must be non-null. For example, with layerOrder ["roads", "water"], a feature
        // of class "Roads" lands under "roads". A name listed twice maps to the same list content.
        for(String layer : layerOrder){
            List<GeoPackageVectorTileFeature> layerFeatures = new ArrayList<GeoPackageVectorTileFeature>();
            for(GeoPackageVectorTileFeature feature : features){
                // equalsIgnoreCase returns false for a null feature class, so such features fall
                // into no layer.
                if(layer.equalsIgnoreCase(feature.getFeatureClass())) {
                    layerFeatures.add(feature);
                }
            }
            featureMap.put(layer, layerFeatures);
        }

        return featureMap;
    }

    @Override
    public int getId() {
    	return this.id;
    }
    
    @Override
    public void setId(int id) {
    	this.id = id;
    }

    @Override
    public LinkedHashSet<String> getLayerNames() {
        return layerNames;
    }
    
    public String getJson() {
    	return json;
    }
    
    public void setJson(String json) {
    	// The new JSON is read on the next getFeatures call, and layerNames keeps the names found
    	// earlier.
    	this.json = json;
    }
    
    public String getLayerName() {
    	return layerName;
    }
    
    public void setLayerName(String layerName) {
    	// The new name is not added to layerNames. It does change the style lookup and the default
    	// feature class in later getFeatures calls.
    	this.layerName = layerName;
    }
}

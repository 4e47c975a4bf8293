/*
 * Wraps a feature read from a WFS layer as a GeoPackage feature. The parent keeps the layer and
 * the ordered attribute map. This class reports the WFS layer name as the feature class to
 * scripts, always allows display and caching, and supplies one fixed fallback style.
 */
package net.dorroria.ccps.obj.panel.map.overlay.wfs.v2;

import java.util.LinkedHashMap;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureData;
import net.dorroria.ccps.geopackage.layers.GeoPackageFeatureLayer;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public class WFSFeature extends GeoPackageFeature {

    private String layerName;

    public WFSFeature(String layerName, GeoPackageFeatureLayer geoPackageFeatureLayer, LinkedHashMap<String, GeoPackageFeatureData> data) {
        super(geoPackageFeatureLayer, data);
        this.layerName = layerName;
    }

    @Override
    public Style getFallbackStyle() {
        return new Style("#FF0000", 1D, 3D, "#BBBBFF", 0D);
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    @ScriptCallable
    public String getFeatureClass() {
        // This is the layer name given to the constructor, so every feature built for one layer
        // reports the same class.
        return layerName;
    }
}

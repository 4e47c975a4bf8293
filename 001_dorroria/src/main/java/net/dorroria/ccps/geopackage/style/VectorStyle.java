/*
 * Describes one vector style rule by its source layer, visibility, zoom and scale limits and an
 * expression, and turns into a concrete Style for a given zoom, feature and viewport, throwing
 * MapBoxStyleException on failure.
 */
package net.dorroria.ccps.geopackage.style;

import java.util.Collection;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public interface VectorStyle {
    boolean isVisible();
    boolean isDynamic();
    String getSourceLayer();
    String getId();
    
    double getMinZoom();
    double getMaxZoom();
    boolean isValidZoom(int zoom);
    boolean isValidScale(double scale);

    VectorStyleExpression getExpression();
    Style toStyle(int zoom, GeoPackageFeature feature, VectorStylePackage stylePackage, MapViewport mapViewport, boolean staged) throws MapBoxStyleException;
    Collection<String> getReferencedAttributes();


}

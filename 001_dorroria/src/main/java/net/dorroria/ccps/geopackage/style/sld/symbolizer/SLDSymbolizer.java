/*
 * Declares the one conversion every SLD symbolizer offers: building a Style from its parsed rules
 * for a zoom level, feature, style package and viewport.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

public interface SLDSymbolizer {
    Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException;
}

/*
 * Maps an SLD raster symbolizer to a Style. The opacity expression, if any, becomes image opacity
 * for the given zoom and feature, and the colour map is passed through as it is. Parsing is
 * delegated to SEStyleConverter at construction.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ChannelSelection;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.ColorMap;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.w3c.dom.Element;

public class RasterSymbolizer extends AbstractSLDSymbolizer {

    private ParameterValue opacity;
    private ChannelSelection channelSelection;
    private ColorMap colorMap;

    public RasterSymbolizer(Element symbolizerElement) {
        parse(symbolizerElement);
    }

    private void parse(Element symbolizerElement) {
        SEStyleConverter.parseRasterSymbolizer(symbolizerElement, this);
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException {
        Style style = new Style();

        if (opacity != null) {
            // Parsed from the value's string form, e.g. "0.7" gives 0.7; a non-numeric value
            // throws NumberFormatException out of toStyle.
            style.setImageOpacity(Double.valueOf(opacity.getValue(zoomLevel, feature).toString()));
        }

        // Set unconditionally, so a null colour map is copied to the Style as null.
        style.setColorMap(colorMap);

        return style;
    }

    public ParameterValue getOpacity() {
        return opacity;
    }

    public void setOpacity(ParameterValue opacity) {
        this.opacity = opacity;
    }

    public ChannelSelection getChannelSelection() {
        return channelSelection;
    }

    public void setChannelSelection(ChannelSelection channelSelection) {
        this.channelSelection = channelSelection;
    }

    public ColorMap getColorMap() {
        return colorMap;
    }

    public void setColorMap(ColorMap colorMap) {
        this.colorMap = colorMap;
    }
}

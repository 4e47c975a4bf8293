/*
 * Line symbolizer that hands its DOM element and itself to SEStyleConverter during construction,
 * and builds a fresh Style from its stroke through the inherited handleStroke.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;
import net.dorroria.ccps.geopackage.style.se.Stroke;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.w3c.dom.Element;

public class LineSymbolizer extends AbstractSLDSymbolizer {
    
    /**
     * Parsing runs inside the constructor, so what the fields hold once the object exists depends
     * on what SEStyleConverter sets from the element.
     */
    public LineSymbolizer( Element symbolizerElement ) {
        parse( symbolizerElement );
    }

    private void parse( Element symbolizerElement ) {
        SEStyleConverter.parseLineSymbolizer( symbolizerElement, this );
    }

    /**
     * Name of geometry property
     */
    private String geometryPropertyName;
    /**
     * Perpendicular offset
     */
    private ParameterValue perpendicularOffset;
    /**
     * Stroke
     */
    private Stroke stroke;

    public String getGeometryPropertyName() {
        return geometryPropertyName;
    }

    public void setGeometryPropertyName( String geometryPropertyName ) {
        this.geometryPropertyName = geometryPropertyName;
    }

    public ParameterValue getPerpendicularOffset() {
        return perpendicularOffset;
    }

    public void setPerpendicularOffset( ParameterValue perpendicularOffset ) {
        this.perpendicularOffset = perpendicularOffset;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke( Stroke stroke ) {
        this.stroke = stroke;
    }

    /**
     * Convert the line symbolizer into a style
     * 
     * @param zoomLevel - zoom level
     * @param feature - the GeoPackage feature
     * @return newly built Style
     * @throws MapBoxStyleException
     */
    @Override
    public Style toStyle( int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport )
            throws MapBoxStyleException {
        // Lengths are converted with this symbolizer's unit of measure, and a null stroke leaves
        // the new Style as constructed because handleStroke checks for it.
        Style style = new Style();
        handleStroke( getStroke(), style, zoomLevel, feature, viewport );

        return style;
    }


}

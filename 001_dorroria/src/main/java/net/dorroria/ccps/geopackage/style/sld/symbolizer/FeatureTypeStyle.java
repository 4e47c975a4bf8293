/*
 * Holds the symbolizers of one feature type style and combines their output into one Style for a
 * feature. toStyle checks each symbolizer in list order, skips it when the feature's layer does
 * not belong to this style, and skips line and polygon symbolizers for point geometry; the first
 * accepted result becomes the base Style and later ones are attached as sub-styles. isValidScale
 * accepts a scale between the inherited minZoom and maxZoom, treating a null bound as open.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.sld.SLDLayerStyle;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

/*
    <xsd:complexType name="FeatureTypeStyleType">
       <xsd:sequence>
          <xsd:element ref="sld:Name" minOccurs="0"/>
          <xsd:element ref="sld:Description" minOccurs="0"/>
          <xsd:element ref="sld:FeatureTypeName" minOccurs="0"/>
          <xsd:element ref="sld:SemanticTypeIdentifier" minOccurs="0" maxOccurs="unbounded"/>
          <xsd:element ref="sld:Rule" minOccurs="0" maxOccurs="unbounded"/>
          <xsd:element ref="ogc:OnlineResource" minOccurs="0"/>
          <xsd:element ref="sld:Extension" minOccurs="0"/>
       </xsd:sequence>
    </xsd:complexType>
 */
public class FeatureTypeStyle extends SLDLayerStyle {

    public FeatureTypeStyle(String sourceLayer, String title) {
        super(sourceLayer, title);
    }

    /**
     * Starts empty; setSymbolizers replaces the list object itself rather than its contents.
     */
    private List<SLDSymbolizer> symbolizers = new ArrayList<SLDSymbolizer>();
    private String featureTypeName;


    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport, boolean force)
            throws MapBoxStyleException {
        Style style = null;
        // A null feature counts as not a point and has a null layer name.
        boolean isPoint = (feature != null && feature.getGeometry() instanceof Point);
        String layerName = feature == null ? null : feature.getLayerName();
        for (SLDSymbolizer symbolizer : symbolizers) {
            // A symbolizer is skipped only when all three hold: featureTypeName is set and differs
            // from the layer name ignoring case, the package lacks the layer, and force is false.
            // vectorStylePackage must be non-null whenever the name test fails. The test does not
            // depend on the symbolizer, so it gives the same answer on every pass.
            if (!(featureTypeName == null || featureTypeName.equalsIgnoreCase(layerName)) && !vectorStylePackage.containsLayer(layerName) && !force) {
                continue;
            }
            if (isPoint && (symbolizer instanceof LineSymbolizer || symbolizer instanceof PolygonSymbolizer)) {
                continue;
            }
            // style stays null, and is returned as null, when no symbolizer is accepted.
            if (style == null) {
                style = symbolizer.toStyle(zoomLevel, feature, vectorStylePackage, viewport);
            } else {
                style.addSubStyle(symbolizer.toStyle(zoomLevel, feature, vectorStylePackage, viewport));
            }
        }
        return style;
    }

    public List<SLDSymbolizer> getSymbolizers() {
        return symbolizers;
    }

    public void setSymbolizers(List<SLDSymbolizer> symbolizers) {
        this.symbolizers = symbolizers;
    }

    @Override
    public boolean isValidZoom(int zoomLevel) {
        return false;
    }

    public String getFeatureTypeName() {
        return featureTypeName;
    }

    public void setFeatureTypeName(String featureTypeName) {
        this.featureTypeName = featureTypeName;
    }

    @Override
    public boolean isValidScale(double scale) {
        // Null bounds default to 0 and Double.MAX_VALUE, and both ends are inclusive: minZoom 1000
        // with no maxZoom accepts 5000 and 1000 but not 999.
        Double minZoom = this.minZoom;
        Double maxZoom = this.maxZoom;
        if (minZoom == null) {
            minZoom = 0.0d;
        }
        if (maxZoom == null) {
            maxZoom = Double.MAX_VALUE;
        }
        return (scale >= minZoom && scale <= maxZoom);
    }


}

/*
 * Converts an SLD text symbolizer into label styling for one zoom level, feature and viewport.
 * SEStyleConverter parses the element in the constructor. toStyle starts from centred alignment
 * and a text spacing of 10, then applies the label expression, placement, font, halo, text fill
 * and the "repeat" vendor option in that order. Later steps can override earlier ones: a font-size
 * of "interior" replaces the placement, and "repeat" replaces the default spacing.
 */
package net.dorroria.ccps.geopackage.style.sld.symbolizer;

import java.util.HashMap;
import java.util.Map;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.se.Fill;
import net.dorroria.ccps.geopackage.style.se.LabelPlacement;
import net.dorroria.ccps.geopackage.style.se.LinePlacement;
import net.dorroria.ccps.geopackage.style.se.ParameterValue;
import net.dorroria.ccps.geopackage.style.se.PointPlacement;
import net.dorroria.ccps.geopackage.style.sld.symbolizer.components.Halo;
import net.dorroria.ccps.obj.panel.map.geometry.LineString;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.SEStyleConverter;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.w3c.dom.Element;

public class TextSymbolizer extends AbstractSLDSymbolizer {

    private String geometryPropertyName;
    private ParameterValue label;
    /**
     * Starts as an empty map, so toStyle's null check matters only after setFont(null); the keys
     * read are font-weight, font-style, font-family, transform and font-size.
     */
    private Map<String, ParameterValue> font = new HashMap<>();
    private Halo halo;
    private LabelPlacement labelPlacement;
    private Fill fill;

    public TextSymbolizer(Element symbolizerElement) {
        parse(symbolizerElement);
    }

    private void parse(Element symbolizerElement) {
        SEStyleConverter.parseTextSymbolizer(symbolizerElement, this);
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage vectorStylePackage, MapViewport viewport) throws MapBoxStyleException {
        Style style = new Style();

        // These defaults are applied first, so every label has an alignment and a spacing even
        // when the symbolizer sets none.
        style.setVerticalAlignment("Center");
        style.setHorizontalAlignment("Center");
        style.setTextSpacing(10.0);

        if (getLabel() != null) {
            // An expression that evaluates to null leaves the label expression unset instead of
            // storing a string.
            Object label = getLabel().getValue(zoomLevel, feature);
            if (label != null) {
                style.setLabelExpression(label.toString());
            }
        }

        if (getLabelPlacement() != null) {
            // Point placement wins when both point and line placement are present; if neither is
            // present, no text placement is set.
            if (getLabelPlacement().getPointPlacement() != null) {
                PointPlacement pp = getLabelPlacement().getPointPlacement();
                style.setTextPlacement("point");
                if (pp.getDisplacementPoint() != null) {
                    if (pp.getDisplacementPoint().getX() != null) {
                        // Each axis is checked separately, converted with toPixels against the
                        // viewport and truncated to int.
                        style.setDeltaX(toPixels(Double.valueOf(pp.getDisplacementPoint().getX().getValue(zoomLevel, feature).toString()), viewport).intValue());
                    }
                    if (pp.getDisplacementPoint().getY() != null) {
                        style.setDeltaY(toPixels(Double.valueOf(pp.getDisplacementPoint().getY().getValue(zoomLevel, feature).toString()), viewport).intValue());
                    }
                }

                if (pp.getRotation() != null) {
                    // Rotation is stored as the raw string, without the numeric parse the offsets
                    // go through.
                    style.setRotation(pp.getRotation().getValue(zoomLevel, feature).toString());
                }
            } else if (getLabelPlacement().getLinePlacement() != null) {
                LinePlacement lp = getLabelPlacement().getLinePlacement();
                style.setTextPlacement("line");
                if (lp.getPerpendicularOffset() != null) {
                    // The perpendicular offset becomes a vertical pixel shift, the same field that
                    // point displacement uses for Y.
                    style.setDeltaY(toPixels(Double.valueOf(lp.getPerpendicularOffset().getValue(zoomLevel, feature).toString()), viewport).intValue());
                }
            }
        } else {
            // Use the current geometry type if no placement is provided
            if (feature.getGeometry() instanceof LineString) {
                style.setTextPlacement("line");
            } else {
                // Every geometry that is not a LineString, polygons included, gets point
                // placement.
                style.setTextPlacement("point");
            }
        }

        if (getFont() != null) {
            if (getFont().containsKey("font-weight")) {
                style.setTextBold(getFont().get("font-weight").getValue(zoomLevel, feature).toString());
            }
            if (getFont().containsKey("font-style")) {
                style.setTextItalic(getFont().get("font-style").getValue(zoomLevel, feature).toString());
            }
            if (getFont().containsKey("font-family")) {
                style.setFontFamily(getFont().get("font-family").getValue(zoomLevel, feature).toString());
            }
            if (getFont().containsKey("transform")) {
                style.setTextTransform(getFont().get("transform").getValue(zoomLevel, feature).toString());
            }
            if (getFont().containsKey("font-size")) {
                style.setFontSize(getFont().get("font-size").getValue(zoomLevel, feature).toString());
                // A font-size of "interior" is treated as a placement keyword, so it overwrites
                // the text placement chosen above; the string also stays in the font size.
                if ("interior".equalsIgnoreCase(style.getFontSize())) {
                    style.setTextPlacement("interior");
                }
            }
        }

        if (getHalo() != null) {
            if (getHalo().getRadius() != null) {
                // The radius goes through toPixels and is stored without truncation to int, unlike
                // the displacement offsets.
                style.setHaloRadius(toPixels(Double.valueOf(getHalo().getRadius().getValue(zoomLevel, feature).toString()), viewport));
            }
            // Only the halo fill's "fill" colour is used; its opacity is not read.
            if (getHalo().getFill() != null && getHalo().getFill().getParamaters().containsKey("fill")) {
                style.setHaloColour(getHalo().getFill().getParamaters().get("fill").getValue(zoomLevel, feature).toString());
            }
        }

        if (getFill() != null) {
            Map<String, ParameterValue> fillParams = getFill().getParamaters();
            // Here "fill" sets the text colour, while "fill-opacity" goes to the Style's general
            // fill opacity.
            if (fillParams.containsKey("fill")) {
                style.setTextColor(fillParams.get("fill").getValue(zoomLevel, feature).toString());
            }
            if (fillParams.containsKey("fill-opacity")) {
                style.setFillOpacity(Double.valueOf(fillParams.get("fill-opacity").getValue(zoomLevel, feature).toString()));
            }
        }

        // The "repeat" vendor option is parsed with Double.valueOf and replaces the default
        // spacing, e.g. "250" gives 250.0.
        if (getVendorOptions() != null && (getVendorOptions().containsKey("repeat"))) {
            style.setTextSpacing(Double.valueOf(getVendorOptions().get("repeat")));
        }

        return style;
    }

    public String getGeometryPropertyName() {
        return geometryPropertyName;
    }

    public void setGeometryPropertyName(String geometryPropertyName) {
        this.geometryPropertyName = geometryPropertyName;
    }

    public ParameterValue getLabel() {
        return label;
    }

    public void setLabel(ParameterValue label) {
        this.label = label;
    }

    public Map<String, ParameterValue> getFont() {
        return font;
    }

    public void setFont(Map<String, ParameterValue> font) {
        this.font = font;
    }

    public Halo getHalo() {
        return halo;
    }

    public void setHalo(Halo halo) {
        this.halo = halo;
    }

    public LabelPlacement getLabelPlacement() {
        return labelPlacement;
    }

    public void setLabelPlacement(LabelPlacement labelPlacement) {
        this.labelPlacement = labelPlacement;
    }

    public Fill getFill() {
        return fill;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }
}

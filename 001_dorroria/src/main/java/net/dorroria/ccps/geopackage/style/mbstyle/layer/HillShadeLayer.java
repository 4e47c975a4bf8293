/*
 * Holds the paint settings of a MapBox-style hillshade layer read from JSON: light direction and
 * anchor, exaggeration, and shadow, highlight and accent colours. The constructor passes the JSON
 * to the inherited parse. The overridden parseLayout and parsePaint read visibility and the
 * "hillshade-*" paint keys through the setters. The default given to each opt call equals the
 * field initializer, so a missing key leaves the field at the value it started with.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

public class HillShadeLayer extends AbstractMapBoxLayer {

    // The direction of the light source used to generate the hillshading, in degrees.
    private double hillshadeIlluminationDirection = 335.0;

    // Direction of light source when map is rotated.
    private TranslateAnchor hillshadeIlluminationAnchor = TranslateAnchor.map;

    // Intensity of the hillshade
    private double hillshadeExaggeration = 0.5;

    // The shading color of areas that faces away from the light source.
    private String hillshadeShadowColor = "#000000";

    // The shading color of areas that faces towards the light source.
    private String hillshadeHighlightColor = "#FFFFFF";

    // The shading color used to accentuate rugged terrain like sharp cliffs and gorges.
    private String hillshadeAccentColor = "#000000";

    /**
     * Field initializers have already run by the time parse is called, so parse only replaces
     * values for keys it finds.
     */
    public HillShadeLayer(JSONObject layerObj) throws MapBoxStyleException {
        super();
        parse(layerObj);
    }

    @Override   
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            // The visibility string must match a constant exactly; a mismatch is swallowed and the
            // current visibility stays.
            this.setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception e) {
        }
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        // The direction is stored in degrees exactly as given, with no range check. A missing or
        // non-numeric value gives 335.0.
        this.setHillshadeIlluminationDirection(paint.optDouble("hillshade-illumination-direction", 335.0));
        try {
            // The anchor name must match a TranslateAnchor constant exactly. Otherwise the
            // exception is dropped and the map anchor stays.
            this.setHillshadeIlluminationAnchor(TranslateAnchor.valueOf(paint.optString("hillshade-illumination-anchor", "map")));
        } catch (Exception e) {
        }
        // Exaggeration is stored without clamping; it is 0.5 when the key is missing or not a
        // number.
        this.setHillshadeExaggeration(paint.optDouble("hillshade-exaggeration", 0.5));
        // Colours are copied as raw strings by optString, which turns a non-string JSON value into
        // its string form. Nothing here checks that the text is a valid colour.
        this.setHillshadeShadowColor(paint.optString("hillshade-shadow-color", "#000000"));
        this.setHillshadeHighlightColor(paint.optString("hillshade-highlight-color", "#FFFFFF"));
        this.setHillshadeAccentColor(paint.optString("hillshade-accent-color", "#000000"));
    }

    public double getHillshadeIlluminationDirection() {
        return hillshadeIlluminationDirection;
    }

    public void setHillshadeIlluminationDirection(double hillshadeIlluminationDirection) {
        this.hillshadeIlluminationDirection = hillshadeIlluminationDirection;
    }

    public TranslateAnchor getHillshadeIlluminationAnchor() {
        return hillshadeIlluminationAnchor;
    }

    public void setHillshadeIlluminationAnchor(TranslateAnchor hillshadeIlluminationAnchor) {
        this.hillshadeIlluminationAnchor = hillshadeIlluminationAnchor;
    }

    public double getHillshadeExaggeration() {
        return hillshadeExaggeration;
    }

    public void setHillshadeExaggeration(double hillshadeExaggeration) {
        this.hillshadeExaggeration = hillshadeExaggeration;
    }

    public String getHillshadeShadowColor() {
        return hillshadeShadowColor;
    }

    public void setHillshadeShadowColor(String hillshadeShadowColor) {
        this.hillshadeShadowColor = hillshadeShadowColor;
    }

    public String getHillshadeHighlightColor() {
        return hillshadeHighlightColor;
    }

    public void setHillshadeHighlightColor(String hillshadeHighlightColor) {
        this.hillshadeHighlightColor = hillshadeHighlightColor;
    }

    public String getHillshadeAccentColor() {
        return hillshadeAccentColor;
    }

    public void setHillshadeAccentColor(String hillshadeAccentColor) {
        this.hillshadeAccentColor = hillshadeAccentColor;
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage mapBoxStyle, MapViewport viewport, boolean force) throws MapBoxStyleException {
        return null;
    }

}

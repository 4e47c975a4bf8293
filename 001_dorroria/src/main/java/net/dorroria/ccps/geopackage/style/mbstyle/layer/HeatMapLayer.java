package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

/**
 * Heatmap paint held as fixed values. heatmap-color is kept as the string read by optString.
 */
public class HeatMapLayer extends AbstractMapBoxLayer {

    // Radius of influence of one heatmap point in pixels.
    private double heatmapRadius = 1.0;

    // A measure of how much an individual point contributes to the heatmap.
    private double heatmapWeight = 1.0;

    // Similar to heatmap-weight but controls the intensity of the heatmap globally.
    private double heatmapIntensity = 1.0;

    // Defines the color of each pixel based on its density value in a heatmap.
    private String heatmapColor = null;

    // The global opacity at which the heatmap layer will be drawn.
    private double heatmapOpacity = 1.0;

    public HeatMapLayer(JSONObject layerObj) throws MapBoxStyleException {
        super();
        // parse runs after the field initializers, so parsed values are not reset to the defaults.
        parse(layerObj);
    }

    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            // A name that is not a Visibility constant makes valueOf throw. The catch keeps the
            // current visibility.
            this.setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception e) {
        }

    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        // Defaults match the field initializers, so an absent key and an unparsed layer agree. A
        // non-numeric value, such as an expression, also falls back to the default.
        this.setHeatmapRadius(paint.optDouble("heatmap-radius", 1d));
        this.setHeatmapWeight(paint.optDouble("heatmap-weight", 1.0));
        this.setHeatmapIntensity(paint.optDouble("heatmap-intensity", 1.0));
        // The null default means an absent heatmap-color leaves the field null.
        this.setHeatmapColor(paint.optString("heatmap-color", null));
        this.setHeatmapOpacity(paint.optDouble("heatmap-opacity", 1.0));
    }

    public double getHeatmapRadius() {
        return heatmapRadius;
    }

    public void setHeatmapRadius(double heatmapRadius) {
        this.heatmapRadius = heatmapRadius;
    }

    public double getHeatmapWeight() {
        return heatmapWeight;
    }

    public void setHeatmapWeight(double heatmapWeight) {
        this.heatmapWeight = heatmapWeight;
    }

    public double getHeatmapIntensity() {
        return heatmapIntensity;
    }

    public void setHeatmapIntensity(double heatmapIntensity) {
        this.heatmapIntensity = heatmapIntensity;
    }

    public String getHeatmapColor() {
        return heatmapColor;
    }

    public void setHeatmapColor(String heatmapColor) {
        this.heatmapColor = heatmapColor;
    }

    public double getHeatmapOpacity() {
        return heatmapOpacity;
    }

    public void setHeatmapOpacity(double heatmapOpacity) {
        this.heatmapOpacity = heatmapOpacity;
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage mapBoxStyle, MapViewport viewport, boolean force) throws MapBoxStyleException {
        return null;
    }

}

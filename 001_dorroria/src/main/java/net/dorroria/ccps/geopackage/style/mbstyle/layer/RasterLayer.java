/*
 * Holds the layout and paint settings of a MapBox raster layer read from JSON, and turns them into
 * a rendering Style. The constructor hands the layer object to parse, and parseLayout and
 * parsePaint fill the fields from the layout and paint objects. Field defaults are already in
 * place before that, because initializers run first. toStyle evaluates the opacity expression for
 * a zoom level and feature and puts only that value on a new Style; the other settings stay on the
 * layer, for callers to read through the getters.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.ExpressionEvaluator;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

/**
 * Represents a MapBox "raster" layer.
 * <p>
 * A raster layer displays raster data as bitmaps on your map.
 * Raster layers use a raster source, which is like your map data without any geometries.
 */
public class RasterLayer extends AbstractMapBoxLayer {

    /**
     * Kept as an expression rather than a number so it can vary with zoom level and feature;
     * toStyle evaluates it.
     */
    private VectorStyleExpression rasterOpacity;

    private double rasterHeuRotate = 0;

    private double rasterBrightnessMin = 0;

    private double rasterBrightnessMax = 1;

    private double rasterSaturation = 0;

    private double rasterContrast = 0;

    private RasterResampling rasterSampling = RasterResampling.linear;

    private double rasterFadeDuration = 0;

    public RasterLayer(JSONObject layerObj) throws MapBoxStyleException {
        // Field initializers have already run by this point, so any key the JSON omits keeps its
        // declared default.
        parse(layerObj);
    }

    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            // An unknown visibility string makes valueOf throw; the catch keeps the current
            // visibility instead of failing the whole layer.
            setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception ignore) {
            // mapbox default
        }
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        setRasterOpacity(MapBoxStyleParser.getExpression(paint.opt("raster-opacity")));
        // optDouble returns the given default both when the key is missing and when its value
        // cannot be read as a number.
        setRasterHeuRotate(paint.optDouble("raster-heu-rotate", 0));
        setRasterBrightnessMin(paint.optDouble("raster-brightness-min", 0));
        setRasterBrightnessMax(paint.optDouble("raster-brightness-max", 1));
        setRasterContrast(paint.optDouble("raster-contrast", 0));
        // Unlike visibility, this valueOf is not guarded: any value other than "linear" or
        // "nearest" throws IllegalArgumentException out of parsePaint.
        setRasterSampling(RasterResampling.valueOf(paint.optString("raster-sampling", "linear")));
        setRasterFadeDuration(paint.optDouble("raster-fade-duration", 0));
    }

    public VectorStyleExpression getRasterOpacity() {
        return rasterOpacity;
    }

    public void setRasterOpacity(VectorStyleExpression rasterOpacity) {
        this.rasterOpacity = rasterOpacity;
    }

    public double getRasterHeuRotate() {
        return rasterHeuRotate;
    }

    public void setRasterHeuRotate(double rasterHeuRotate) {
        this.rasterHeuRotate = rasterHeuRotate;
    }

    public double getRasterBrightnessMin() {
        return rasterBrightnessMin;
    }

    public void setRasterBrightnessMin(double rasterBrightnessMin) {
        this.rasterBrightnessMin = rasterBrightnessMin;
    }

    public double getRasterBrightnessMax() {
        return rasterBrightnessMax;
    }

    public void setRasterBrightnessMax(double rasterBrightnessMax) {
        this.rasterBrightnessMax = rasterBrightnessMax;
    }

    public double getRasterSaturation() {
        return rasterSaturation;
    }

    public void setRasterSaturation(double rasterSaturation) {
        this.rasterSaturation = rasterSaturation;
    }

    public double getRasterContrast() {
        return rasterContrast;
    }

    public void setRasterContrast(double rasterContrast) {
        this.rasterContrast = rasterContrast;
    }

    public RasterResampling getRasterSampling() {
        return rasterSampling;
    }

    public void setRasterSampling(RasterResampling rasterSampling) {
        this.rasterSampling = rasterSampling;
    }

    public double getRasterFadeDuration() {
        return rasterFadeDuration;
    }

    public void setRasterFadeDuration(double rasterFadeDuration) {
        this.rasterFadeDuration = rasterFadeDuration;
    }

    @Override
    public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage mapBoxStyle, MapViewport viewport, boolean force) throws MapBoxStyleException {
        Style rasterStyle = new Style();
        // With no opacity expression, the Style's image opacity is left unset; otherwise 1.0 is
        // passed to the evaluator as the default value.
        if (rasterOpacity != null)
            rasterStyle.setImageOpacity(ExpressionEvaluator.getDoubleValue(rasterOpacity, zoomLevel, feature, 1.0));
        return rasterStyle;
    }

}

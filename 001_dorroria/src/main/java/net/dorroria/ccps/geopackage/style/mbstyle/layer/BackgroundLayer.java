/*
 * Turns a background layer definition into a Style for drawing. The constructor runs the shared
 * layer parsing in the superclass, which calls back into parseLayout and parsePaint here when
 * those sections exist. Layout sets only visibility, and paint stores the color as an expression
 * along with the pattern and opacity. toStyle copies the opacity into a new Style and, if a color
 * expression was parsed, evaluates it for the given zoom and feature.
 */
package net.dorroria.ccps.geopackage.style.mbstyle.layer;

import net.dorroria.ccps.geopackage.layers.GeoPackageFeature;
import net.dorroria.ccps.geopackage.style.VectorStyleExpression;
import net.dorroria.ccps.geopackage.style.VectorStylePackage;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleException;
import net.dorroria.ccps.geopackage.style.mbstyle.MapBoxStyleParser;
import net.dorroria.ccps.obj.panel.map.mapview.MapViewport;
import net.dorroria.ccps.obj.panel.map.overlay.feature.Style;

import org.json.JSONObject;

public class BackgroundLayer extends AbstractMapBoxLayer {

	private VectorStyleExpression backgroundColor;
	private String backgroundPattern;
	private Double backgroundOpacity = 1d;

    public BackgroundLayer(JSONObject layer) throws MapBoxStyleException {
        parse(layer);
    }

    @Override
    public void parse(JSONObject layer) throws MapBoxStyleException {
        super.parse(layer);
    }

    @Override
    public void parseLayout(JSONObject layout) throws MapBoxStyleException {
        try {
            // Visibility.valueOf rejects anything but an exact constant name; the exception is
            // swallowed, so the previous visibility, visible by default, stays in place.
            setVisibility(Visibility.valueOf(layout.optString("visibility", "visible")));
        } catch (Exception e) {
            // invalid visibility values are ignored
        }
    }

    @Override
    public void parsePaint(JSONObject paint) throws MapBoxStyleException {
        setBackgroundColor(MapBoxStyleParser.getExpression(paint.opt("background-color")));
        setBackgroundPattern(paint.optString("background-pattern", null));
        // A missing opacity resets the field to 1 rather than leaving it untouched.
        setBackgroundOpacity(paint.optDouble("background-opacity", 1D));
    }

    public VectorStyleExpression getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(VectorStyleExpression backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundPattern() {
        return backgroundPattern;
    }

    public void setBackgroundPattern(String backgroundPattern) {
        this.backgroundPattern = backgroundPattern;
    }

    public Double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void setBackgroundOpacity(Double backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

	/**
	 * Create a Style object representing this layer
	 * @return style representing this layer
	 * @throws MapBoxStyleException If the background color could not be evaluated
	 */
	@Override
	public Style toStyle(int zoomLevel, GeoPackageFeature feature, VectorStylePackage mapBoxStyle, MapViewport viewport, boolean force) throws MapBoxStyleException {
		Style style = new Style();
		style.setFillOpacity(backgroundOpacity);
        if (backgroundColor != null) {
            Object fillColorValue = backgroundColor.evaluate(zoomLevel, feature);
            // A null evaluation result falls back to black, so once a color expression exists the
            // fill color is always set.
            style.setFillColor(fillColorValue != null? fillColorValue.toString() : "#000000");
        }
		return style;
	}
}
